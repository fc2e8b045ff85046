/*
 * Same fields and constructors as SelectCommandInfo, but the class annotation makes Jackson skip
 * top and excludeDynamicCalcResult. On read they keep their defaults of 0 and false, and on write
 * they are left out.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

//v1里排除了这两个属性
@JsonIgnoreProperties("top", "excludeDynamicCalcResult")
class SelectCommandInfoV1
@JsonCreator constructor(
        @JsonProperty("dimensions")
        dimensions: MutableList<String>?,
        @JsonProperty("measures")
        measures: MutableList<String>?,
        @JsonProperty("filter")
        filter: MutableList<DimensionFilterItem>?
)
    : SelectCommandInfo(dimensions, measures, filter) {
    constructor() : this(ArrayList(), ArrayList(), ArrayList())
}
