/*
 * A cube workspace for one partition that keeps its partition item alongside the metadata.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem

class PartitionCubeWorkspace(metadata: Cube, path:String, partitionItem: IPartitionItem) : AbstractCubeWorkspace(metadata, path) {
    private var _partitionItem = partitionItem;
    val partitionItem: IPartitionItem get() {
        return _partitionItem
    }

    /**
     * The partition item is replaced before the base class applies the new metadata.
     */
    fun onMetadataUpdated(newMetadata: Cube, newPartitionItem: IPartitionItem){
        _partitionItem = newPartitionItem
        super.onMetadataUpdated(newMetadata)
    }
}
