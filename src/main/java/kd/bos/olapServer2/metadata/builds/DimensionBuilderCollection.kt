/*
 * Holds DimensionBuilder items over an XObjectList, creating a builder for each of the list's
 * XObjects. Adding a dimension gives it a globalID. repair first assigns positions, with partition
 * dimensions placed last, and then repairs each dimension. sortByPosition reorders the items and
 * requires the positions to run exactly from 0 to size-1.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.builds.CubeBuilder.Companion.cubeName
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.tools.Res

class DimensionBuilderCollection(items: XObjectList) : MetadataBuilderCollection<DimensionBuilder>(items, { x -> DimensionBuilder(x) }) {
    override val parentName: String get() {
        return "Cube[" + this.items.cubeName + "]"
    }

    override fun onAdding(name: String, newItem: DimensionBuilder) {
        super.onAdding(name, newItem)
        newItem.repairGlobalID()
    }


    fun from(source: DimensionCollection) {

        for (targetItem in source) {
            this.add(DimensionBuilder(targetItem))
        }

    }

    fun repair(partition: PartitionBuilder?) {

        this.resetPosition(partition)

        this.forEach { x ->
            x.repair()
        }
    }

    fun resetPosition(partition: PartitionBuilder?) {
        // A non-null partition that is not a DimensionPartitionBuilder throws
        // NotSupportedException.
        val dimensionPartitionBuilder = if (partition != null) (partition as? DimensionPartitionBuilder
                ?: throw NotSupportedException()) else null
        var position = 0
        if (dimensionPartitionBuilder != null) {
            // Partition dimensions take the last positions in their listed order. For example,
            // five dimensions with a partition of [B, C] give B=3 and C=4, and the other three get
            // 0, 1 and 2 in collection order.
            var index = this.size - dimensionPartitionBuilder.dimensions.size
            for (name in dimensionPartitionBuilder.dimensions) {
                this[name].position = index
                index += 1
            }

            // Holds the partition names so the non-partition dimensions can be picked out in the
            // loop below.
            val indimensions=dimensionPartitionBuilder.dimensions.toHashSet()

            for (dimension in this) {
                if (!indimensions.contains(dimension.name)) {
                    dimension.position = position
                    position += 1
                }
            }
        } else {
            for (dimension in this) {
                dimension.position = position
                position += 1
            }
        }
    }


    fun sortByPosition() {
        this.sortBy { it.position }
        for (i in 0 until this.size)
        {
            val dimension=this[i]
            // Throws if a position is duplicated or skipped. For example, positions 0, 1, 1 fail
            // at index 2.
            if( dimension.position!=i)
            {
                throw Res.getRuntimeException(Res.DimensionBuilderCollectionException_1,i,this[i].name,this[i].position)
            }
        }
    }
}
