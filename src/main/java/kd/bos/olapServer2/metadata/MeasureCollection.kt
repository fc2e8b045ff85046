/*
 * Array-backed measure collection whose parent name reads Cube[parentName], for example
 * Cube[Sales].
 */
package kd.bos.olapServer2.metadata

class MeasureCollection(elements:Array<Measure>, private val parentName:String):
    ArrayMetadataCollection<Measure>(elements) {
    override fun getParentName(): String {
        return "Cube[$parentName]";
    }
}
