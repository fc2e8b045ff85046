/*
 * Exposes a cube as a single unpartitioned workspace: every partition lookup, iteration and
 * row-size snapshot resolves to one BasicCubeWorkspace built at the given path. Writers and query
 * sessions are created against that workspace, and each writer gets a new transaction from a
 * manager tied to the same path. Metadata calls go to the metadata database, except events, which
 * reach the workspace's current metadata storage.
 */
package kd.bos.olapServer2.storages

import java.io.IOException
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.selects.BasicQuerySession
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.transactions.TransactionManager

class BasicCubeWorkspaceProxy(private val  owner: CubeWorkspace,
                              metadataBase: IMetadataDatabase,
                              path: String) : ICubeWorkspaceProxy, IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> {
    override val partitionWorkspaces : IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> get() {
        return this
    }

    /**
     * Returns a one-element array because there is exactly one partition; for 500 rows the result
     * is [500].
     */
    override val partitionRowSizeSnapshot: LongArray get() {
        val size=_realWorkspace.rowCount
        return longArrayOf(size)
    }

    private inline val metadata: Cube
        get() = owner.metadata

    /**
     * Built from the owner's metadata at construction; later changes reach it only through
     * onMetadataUpdated.
     */
    private val _realWorkspace= BasicCubeWorkspace(metadata, path)

    private val _tranManager: TransactionManager = TransactionManager.createTransactionManager(path)


    override val rowCount: Long
        get() = _realWorkspace.rowCount

    /**
     * Initialized after _realWorkspace because the storage needs the constructed workspace.
     */
    override val metadataStorage: ICubeMetadataStorage = BasicCubeMetadataStorage(metadataBase, _realWorkspace)

    override fun gc( metadataLock: ICubeMetadataLock)  {
        _realWorkspace.gc(owner.healthReports, metadataLock)
    }

    override fun close() {
        _realWorkspace.close()
    }

    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?, withLock: Boolean): IInputRowWriter {
        // When withLock is false, the writer gets a null lock and takes no data lock of its own.
        val dataLock =  if (withLock) _realWorkspace.dataLock  else null
        return BasicInputRowWriter(owner,  _realWorkspace,   _tranManager.beginTransaction(), strategy, dataLock)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return BasicQuerySession(_realWorkspace, query, isParallel)
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        _realWorkspace.onMetadataUpdated(newMetadata)
        return this
    }

    override fun getOrCreate(partitionPosition: Int): AbstractCubeWorkspace {
        // -1 is the only accepted position; any other value makes require throw
        // IllegalArgumentException.
        require(partitionPosition == -1)
        return _realWorkspace
    }

    override fun getOrCreate(partitionKey: String): AbstractCubeWorkspace {
        require(partitionKey == "")
        return _realWorkspace
    }

    override val maxPartitionSize: Int get() {
        return 1
    }

    override fun iterator(): Iterator<AbstractCubeWorkspace> {
        return listOf(_realWorkspace).iterator()
    }

    override val transactionManager: TransactionManager
        get() = _tranManager

    /**
     * Delegates build, close, copy, writer contexts and file names to the metadata database.
     */
    private class BasicCubeMetadataStorage(
            private val _metadataBase: IMetadataDatabase,
            private val _realCubeWorkspace: AbstractCubeWorkspace)
        : ICubeMetadataStorage, IMetadataDatabase {
        override fun build(): Cube {
            return _metadataBase.build()
        }

        @Throws(IOException::class)
        override fun close() {
            _metadataBase.close()
        }

        override fun copyTo(targetPath: String) {
            _metadataBase.copyTo(targetPath)
        }

        override fun createWriterContext(): IMetadataWriterContext {
            return _metadataBase.createWriterContext()
        }

        override fun getFileNames(): Array<String> {
            return _metadataBase.getFileNames()
        }

        override fun invokeEvent(event: MetadataEvent) {
            // Resolved through the workspace on each call, so events go to the storage created by
            // the latest onMetadataUpdated rather than the one present at construction.
            _realCubeWorkspace.metadataStorage.invokeEvent(event)
        }
    }

}
