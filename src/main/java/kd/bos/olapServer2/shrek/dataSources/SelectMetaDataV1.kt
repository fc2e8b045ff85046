/*
 * V1 form of SelectMetaData, where dimensions carry member-name lists and measures are bare names.
 * Jackson fills both lists from the constructor, or an empty instance is grown with the add
 * methods.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.ArrayList

class SelectMetaDataV1 @JsonCreator constructor(@param:JsonProperty(value = "dimensions") @field:JsonIgnore val dimensions: ArrayList<DimensionItemV1>,
                                                @param:JsonProperty(value = "measures") @field:JsonIgnore val measures: ArrayList<String>) {

    constructor(): this(ArrayList(), ArrayList())

    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItemV1) {
        dimensions.add(dimensionItem)
    }

    /**
     * Names are appended as given, with no duplicate check.
     */
    @JsonIgnore
    fun addMeasure(measureName: String) {
        measures.add(measureName)
    }
}
