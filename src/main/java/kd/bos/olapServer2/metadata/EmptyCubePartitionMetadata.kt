/*
 * Partition metadata for a cube with no partitions. Asking it for partition dimensions, positions
 * or items throws NotSupportedException.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal object EmptyCubePartitionMetadata : ICubePartitionMetadata {
    override val partitionDimensions: IImmutableCollection<Dimension>
        get() = throw NotSupportedException()

    override fun getPartitionPosition(keys: IDimensionKeys): Int {
        throw NotSupportedException()
    }

    override val allPartitionItems: List<IPartitionItem>
        get() {
            throw NotSupportedException()
        }

    /**
     * Because this is a singleton object, the check is true only for this same instance, so every
     * other ICubePartitionMetadata compares unequal.
     */
    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        return other is EmptyCubePartitionMetadata
    }
}
