/*
 * A fluent helper that collects aggregation factors: plus and subtract each append a factor with
 * the matching operator and return the same instance for chaining.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem

/**
 * agg lambda prarmeters helper
 */
class AggLambda @JsonCreator constructor(@JsonProperty("factors") var factors: MutableList<AggFactorMetadataItem>) : ILambda {

    constructor() : this(ArrayList())

    fun plus(factorName: String, id: String? = null): AggLambda {
        // Without an id, the id is "f" plus the current list size, so the first two unnamed
        // factors get f0 and f1.
        factors.add(AggFactorMetadataItem(id ?: "f${factors.size}", factorName, AggOperators.PLUS))
        return this
    }

    fun subtract(factorName: String, id: String? = null): AggLambda {
        factors.add(AggFactorMetadataItem(id ?: "f${factors.size}", factorName, AggOperators.SUBTRACT))
        return this
    }
}
