/*
 * Builds one aggregation factor whose id, name and operator are stored as fields of a backing
 * XObject rather than in Kotlin fields. Every property reads and writes through x, using the field
 * ids registered in the companion. An instance can be filled from a runtime AggFactor, from an
 * AggFactorMetadataItem via from, or by Jackson through the no-arg constructor. build copies the
 * values back into an AggFactorMetadataItem.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class AggFactorMetadataItemBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: AggFactor) : this(XObject()) {
        // The assignments run inside XObject.loading, tied to the source's xId.
        XObject.loading(x, source.xId) {
            id = source.id
            name = source.factor.name
            aggOperator = source.operator
        }
    }

    /**
     * Unlike name, id may be null because it is read with getValueWithNull from a nullable string
     * field.
     */
    var id: String?
        get() = x.getValueWithNull(ID_FIELD) as String?
        set(value) {
            x.setValue(ID_FIELD, value)
        }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    @JsonGetter
    private fun getType(): String {
        return "aggFactor.v1"
    }

    /**
     * The incoming value is discarded, so any type string in JSON is accepted.
     */
    @JsonSetter
    private fun setType(value: String) {
    }

    /**
     * The operator is stored as its enum name; valueOf throws if the stored string matches no
     * AggOperators constant, and the field defaults to PLUS.
     */
    var aggOperator: AggOperators
        get() = AggOperators.valueOf(x.getValue(AGGOPERATOR_FIELD) as String)
        set(value) {
            x.setValue(AGGOPERATOR_FIELD, value.name)
        }

    fun build(): AggFactorMetadataItem {
        return AggFactorMetadataItem(id, name, aggOperator)
    }

    companion object {

        val ID_FIELD= XSystemFieldContainer.registerStringField("id",501)

        val NAME_FIELD= XSystemFieldContainer.registerNotNullStringField("name",502)

        val AGGOPERATOR_FIELD= XSystemFieldContainer.registerNotNullStringField("aggOperators", 503, AggOperators.PLUS.name)

        fun from(item: AggFactorMetadataItem): AggFactorMetadataItemBuilder {
            return AggFactorMetadataItemBuilder().apply {
                id = item.id
                name = item.name
                setType("aggFactor.v1")
                aggOperator = item.aggOperator
            }
        }
    }

    /**
     * For example, a factor named revenue with id f0 and operator PLUS prints as [revenue:f0]PLUS.
     */
    override fun toString(): String {
        return "[${name}:${id}]${aggOperator}"
    }

}
