/*
 * Describes a query as dimension names, measure names, a filter list, a row limit and four
 * optional flags. Jackson fills it through the constructor, which turns any null list into an
 * empty one, or callers start from an empty object and chain addDims, addMeasures and addFilter.
 * Each flag keeps a nullable private field for JSON and exposes a Boolean view that reads null as
 * false.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

open class SelectCommandInfo
@JsonCreator constructor(
        @JsonProperty("dimensions")
        dimensions: MutableList<String>?,
        @JsonProperty("measures")
        measures: MutableList<String>?,
        @JsonProperty("filter")
        filter: MutableList<DimensionFilterItem>?
)
    : CommandInfo() {
    constructor() : this(ArrayList<String>(), ArrayList<String>(), ArrayList<DimensionFilterItem>())

    // Initialised from the constructor arguments, so a request that leaves out any of these lists
    // still yields an empty, non-null list.
    @JsonProperty("dimensions")
    var dimensions: MutableList<String> = dimensions ?: ArrayList()
    @JsonProperty("measures")
    var measures: MutableList<String> = measures ?: ArrayList()
    @JsonProperty("filter")
    var filter: MutableList<DimensionFilterItem> = filter ?: ArrayList()
    @JsonProperty("top")
    var top: Long = 0

    @JsonProperty("excludeDynamicCalcResult")
    private var _excludeDynamicCalcResult: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeDynamicCalcResult: Boolean
        get() = _excludeDynamicCalcResult ?: false
        set(value) {
            // Only this setter turns false into null; the three setters below store false as
            // false.
            _excludeDynamicCalcResult = if (value) true else null
        }


    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
            get() = _includeDynamicMemberWhenNullFilter ?: false
            set(value) {
                _includeDynamicMemberWhenNullFilter = value
            }

    @JsonProperty("excludeNull")
    private var _excludeNull: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNull: Boolean
            get() = _excludeNull ?: false
            set(value) {
                _excludeNull = value
            }

    @JsonProperty("excludeNullOrDefault")
    private var _excludeNullOrDefault: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNullOrDefault: Boolean
            get() = _excludeNullOrDefault ?: false
            set(value) {
                _excludeNullOrDefault = value
            }

    fun addDims(vararg dims: String): SelectCommandInfo {
        // An empty call leaves the list untouched and still returns this for chaining.
        if (dims.any()) {
            dimensions.addAll(dims)
        }
        return this
    }

    fun addMeasures(vararg measures: String): SelectCommandInfo {
        if (measures.any()) {
            this.measures.addAll(measures)
        }
        return this
    }

    fun addFilter(filterName: String, vararg filterValue: String): SelectCommandInfo {
        // Passes this object's own filter list to DimensionFilterItem.addFilter, so the change
        // lands in the list that gets serialized.
        DimensionFilterItem.addFilter(filter, filterName, *filterValue)
        return this
    }
}
