/*
 * Describes one row being loaded, holding dimension keys and measure values that can be set by
 * name or index, with lookups for dimension, member and measure names.
 */
package kd.bos.olapServer2.dataEntities

interface IInputRow
{
    val keys: IDimensionKeys
    val values: IMeasureValues

    fun setDimensionValue(dimensionName:String,memberName:String)
    fun setDimensionValue(dimensionIndex:Int,memberIndex:Int)

    fun getDimensionName(dimensionIndex:Int):String

    fun getMemberName(dimensionIndex:Int) :String

    fun getMeasureName(measureIndex:Int):String

    fun setMeasureValue(measureName:String,value:Any?)
}
