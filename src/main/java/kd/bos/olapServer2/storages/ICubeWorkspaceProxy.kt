/*
 * Closeable handle to a cube's storage that creates row writers and query sessions, reports row
 * counts and runs gc under a given metadata lock. It exposes its partition workspaces and a
 * per-partition row size snapshot, and onMetadataUpdated takes new Cube metadata and returns a
 * proxy.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager

interface ICubeWorkspaceProxy : Closeable {
    val metadataStorage: ICubeMetadataStorage
    val transactionManager: TransactionManager

    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, withLock: Boolean): IInputRowWriter
    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession

    val rowCount: Long

    fun gc(metadataLock: ICubeMetadataLock)
    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>

    fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy

    val partitionRowSizeSnapshot: LongArray
}
