/*
 * Builds aggregation lambdas from a list of factor builders kept in an XObject list field. Factors
 * come from stored data, from a MultiDimensionAggUnit, or from chained plus and subtract calls.
 * build() turns them, in order, into an AggLambda.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class AggLambdaBuilder(x: XObject) : LambdaBuilder(x) {

    companion object {
        val FACTORS_FIELD = XSystemFieldContainer.registerXObjectListField("factors", 451)
    }

    /**
     * Created on first access and reused after that; the field value must be an XObjectList or the
     * cast throws.
     */
    val factors by lazy { AggFactorMetadataItemBuilderCollection(x.getValue(FACTORS_FIELD) as XObjectList) }

    class AggFactorMetadataItemBuilderCollection(items: XObjectList) : MetadataBuilderCollection<AggFactorMetadataItemBuilder>(items, { AggFactorMetadataItemBuilder(it) }) {
        fun from(source: List<AggFactor>) {
            source.forEach {
                add(AggFactorMetadataItemBuilder(it))
            }
        }
    }

    @JsonCreator
    constructor() : this(XObject()) {

        select(this)
    }

    /**
     * Each source factor is copied, in source order, inside the XObject.loading block.
     */
    constructor(source: MultiDimensionAggUnit) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            factors.from(source.factors)
        }
    }

    fun build() : AggLambda {
         // Gives one AggLambda entry per factor, in the same order; an empty builder gives an
         // empty list.
         return AggLambda(MutableList(factors.size) { factors[it].build() })
    }

    fun plus(factorName: String, id: String? = null) : AggLambdaBuilder {
        factors.add(AggFactorMetadataItemBuilder().also {
            it.name = factorName
            // The default id uses the count before adding, so with two factors already present the
            // new one gets f2.
            it.id = id ?: "f${factors.size}"
            it.aggOperator = AggOperators.PLUS
        })
        return this
    }

    fun subtract(factorName: String, id: String? = null) : AggLambdaBuilder {
        factors.add(AggFactorMetadataItemBuilder().also {
            it.name = factorName
            it.id = id ?: "f${factors.size}"
            it.aggOperator = AggOperators.SUBTRACT
        })
        return this
    }

    override fun toString(): String {
        // Each entry is the operator, then the name, then a trailing space, and entries are joined
        // with the default comma separator.
        return factors.joinToString { "${it.aggOperator}${it.name} " }
    }

}
