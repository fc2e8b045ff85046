/*
 * Describes a named aggregation factor with an optional id and an aggregation operator, where PLUS
 * is the default and is held as null in the JSON-bound field.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators

class AggFactorMetadataItem @JsonCreator constructor(
    @JsonProperty("id")
    var id: String?,
    @JsonProperty("name")
    name: String
) : MetadataItem(name) {
    @JsonProperty("aggOperator")
    private var _aggOperator: AggOperators? = null

    constructor(name: String, aggOperator: AggOperators) : this(null, name) {
        this.aggOperator = aggOperator
    }

    constructor(id: String?, name: String, aggOperator: AggOperators) : this(id, name) {
        this.aggOperator = aggOperator
    }

    @get:JsonIgnore
    @set:JsonIgnore
    var aggOperator: AggOperators
        get() = _aggOperator ?: AggOperators.PLUS
        set(value) {
            // Storing PLUS as null keeps the default out of the backing field, and the getter maps
            // null back to PLUS, so both paths read the same.
            _aggOperator = if (value == AggOperators.PLUS) null else value
        }

    override fun toString() = "[$name:$id]$aggOperator"
}
