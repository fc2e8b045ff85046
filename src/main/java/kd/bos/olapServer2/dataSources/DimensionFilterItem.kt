/*
 * One filter on a dimension: its name and the member values it allows, serialized under "name" and
 * "values".
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.tools.Res

/**
 * 描述：维度成员过滤集合
 */
class DimensionFilterItem(@JsonProperty("name") public var Name: String = "",
                          @JsonProperty("values") public var Values: MutableList<String> = ArrayList<String>()
) {

    companion object {
        /**
         * Checks run in order: empty name, then no values, then a name already present, and each
         * throws a resource-backed runtime exception. For example, adding "Year" with "A" twice
         * throws on the second call.
         */
        internal fun addFilter(filter: MutableList<DimensionFilterItem>, filterName: String, vararg filterValue: String) {
            if (filterName.isEmpty()) throw Res.getRuntimeException(Res.DimensionFilterItemException_1)
            if (filterValue.isEmpty()) { throw Res.getRuntimeException(Res.DimensionFilterItemException_2) }
            if (filter.any() { it.Name == filterName }) { throw Res.getRuntimeException(Res.DimensionFilterItemException_3, filterName ) }
            if (filterValue.any()) filter.add(DimensionFilterItem(filterName, filterValue.toMutableList()))
        }
    }
}
