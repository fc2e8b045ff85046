/*
 * Partition layout of a cube: it maps a dimension key to a partition position, lists the partition
 * items and dimensions, and compares two layouts.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface ICubePartitionMetadata {
    fun getPartitionPosition(keys: IDimensionKeys): Int

    val allPartitionItems: List<IPartitionItem>

    val partitionDimensions: IImmutableCollection<Dimension>

    fun equalsMetadata(other: ICubePartitionMetadata): Boolean
}
