/*
 * Holds a list of dimension filters that callers extend through the chained addFilter.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class ValidSet {
    @JsonProperty("filters")
    private var _filters: MutableList<DimensionFilterItem>? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var filters: MutableList<DimensionFilterItem>
        get() {
            // Creates and stores an empty list on first read, so the private field that Jackson
            // serializes as filters stays null until the list is read or assigned.
            return _filters ?: {
                val f = ArrayList<DimensionFilterItem>()
                _filters = f
                f
            }()
        }
        set(value) {
            _filters = value
        }

    fun addFilter(filterName: String, vararg filterValue: String): ValidSet {
        DimensionFilterItem.addFilter(filters, filterName, *filterValue)
        return this
    }
}
