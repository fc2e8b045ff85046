/*
 * Holds the dimension and measure lists of a select. Jackson fills them from the "dimensions" and
 * "measures" keys, or the no-argument constructor creates them and the add methods grow them.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.ArrayList

class SelectMetaData @JsonCreator constructor(@param:JsonProperty(value = "dimensions") @field:JsonIgnore val dimensions: ArrayList<DimensionItem>,
                                              @param:JsonProperty(value = "measures") @field:JsonIgnore val measures: ArrayList<MeasureItem>) {
    private var Dimensions: ArrayList<DimensionItem> = ArrayList()
    private var Measures: ArrayList<MeasureItem> = ArrayList()

    /**
     * Starts with two empty, mutable lists so the add methods can append without null checks.
     */
    constructor(): this(ArrayList(), ArrayList())

    fun setDimensions(dimensions:ArrayList<DimensionItem>){
        this.Dimensions = dimensions
    }

    fun setMeasures(measures:ArrayList<MeasureItem>){
        this.Measures = measures
    }

    /**
     * Appends to the constructor list in call order, keeping duplicates.
     */
    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItem) {
        dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureItem: MeasureItem) {
        measures.add(measureItem)
    }
}
