/*
 * A collection of measure builders over an XObjectList, which wraps each stored object as a
 * MeasureBuilder and names its parent after the cube.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.builds.CubeBuilder.Companion.cubeName
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class MeasureBuilderCollection(items: XObjectList) : MetadataBuilderCollection<MeasureBuilder>(items, {
    MeasureBuilder(it)
}) {
    override val parentName: String
        get() = "Cube[${items.cubeName}]"

    override fun onAdding(name: String, newItem: MeasureBuilder) {
        super.onAdding(name, newItem)
        // Every added builder gets a global ID if it still has the null ID.
        newItem.repairGlobalID()
    }

    fun from(source: MeasureCollection) {
        // Each source measure is copied into a new builder and goes through add, and therefore
        // through onAdding.
        source.forEach {
            add(MeasureBuilder(it))
        }
    }
}
