/*
 * Presents a partitioned cube as one ICubeWorkspaceProxy and routes writes, queries, row counts,
 * garbage collection and closing to the per-partition workspaces held in a
 * PartitionCubeWorkspaceCollection. Metadata storage and the transaction manager sit at the
 * collection level, built from its array and root path. A metadata update yields a new proxy over
 * a cloned collection rather than changing this one.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.PartitionQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager

class PartitionCubeWorkspaceProxy private constructor(private val _owner: CubeWorkspace, metadataBase: IMetadataDatabase, private val _subCubeWorkspaces: PartitionCubeWorkspaceCollection)
    : ICubeWorkspaceProxy
{
    // Built over the collection's own array, so workspaces that getOrCreate adds later are visible
    // to it.
    private val _metadataStorage = PartitionCubeMetadataStorage(metadataBase, _subCubeWorkspaces.array)
    private val _tranManager = TransactionManager.createTransactionManager(_subCubeWorkspaces.path)

    constructor(owner: CubeWorkspace, metadataBase: IMetadataDatabase, path: String)
            : this(owner, metadataBase, PartitionCubeWorkspaceCollection(owner.metadata, path))

    override val metadataStorage: ICubeMetadataStorage get() = _metadataStorage
    override val transactionManager get() = _tranManager

    // Each writer begins its own transaction and is handed the whole collection, so it can reach
    // any partition.
    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, withLock: Boolean)
    : IInputRowWriter = PartitionInputRowWriter(_owner, _tranManager.beginTransaction(), strategy, _subCubeWorkspaces, withLock)

    override fun createQuerySession(query: Query, isParallel: Boolean)
    : IQuerySession = PartitionQuerySession(_owner.metadata, query, @Suppress("UNCHECKED_CAST") (_subCubeWorkspaces.array as Array<PartitionCubeWorkspace>), isParallel)

    // Only workspaces that already exist are counted, because the collection's iterator skips null
    // slots.
    override val rowCount get() = _subCubeWorkspaces.sumOf { it.rowCount }

    override fun gc(metadataLock: ICubeMetadataLock) {
        for (subCubeWorkspace in _subCubeWorkspaces)
        {
            subCubeWorkspace.gc(_owner.healthReports, metadataLock)
        }
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        val partitionMap = newMetadata.partition.allPartitionItems.associateBy { it.key }
        // With an equal partition layout, the existing workspaces are updated in place and the
        // array is shared. Otherwise the collection rescans the disk, reusing and updating
        // workspaces whose keys still match and closing the rest.
        if(newMetadata.partition.equalsMetadata(_subCubeWorkspaces.cube.partition))
        {
            for (subCubeWorkspace in _subCubeWorkspaces)
            {
                // Throws if a key is missing even though the layouts compared as equal.
                val partitionItem = partitionMap[subCubeWorkspace.partitionItem.key] ?: throw RuntimeException("newMetadata.partition.equalsMetadata error ${newMetadata.partition}")
                subCubeWorkspace.onMetadataUpdated(newMetadata.getPartitionCubeMetadata(partitionItem), partitionItem)
            }

            return PartitionCubeWorkspaceProxy(_owner, _metadataStorage.metadataBase, _subCubeWorkspaces.clone(newMetadata, false))
        }
        else
        {
            return PartitionCubeWorkspaceProxy(_owner, _metadataStorage.metadataBase, _subCubeWorkspaces.clone(newMetadata, true))
        }
    }

    // Has one entry per slot, with 0 for empty ones, so index i is the row count of the partition
    // at position i.
    override val partitionRowSizeSnapshot get() = _subCubeWorkspaces.array.map { it?.rowCount?:0L }.toLongArray()

    override fun close() {
        // Only created workspaces are closed, since the iteration skips empty slots.
        _subCubeWorkspaces.forEach { it.close() }
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> get() = _subCubeWorkspaces

}
