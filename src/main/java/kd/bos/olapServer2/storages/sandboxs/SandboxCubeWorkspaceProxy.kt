/*
 * Gives sandbox mode its own view of a real cube workspace, so that writes and queries go to
 * separate sandbox storage and the real cube's data stays unchanged. Construction builds one
 * SandboxInputRowList over the real workspace and the temp pool, plus a metadata storage made from
 * the real metadata. Every writer and query session created later shares that one list, so queries
 * see sandbox writes on top of the real rows. Closing releases the list first and then the
 * metadata lock handed in by the caller.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.ArrayList

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.query.sandboxs.SandboxQuerySession
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.ICubeMetadataLock
import kd.bos.olapServer2.storages.ICubeMetadataStorage
import kd.bos.olapServer2.storages.ICubeWorkspaceProxy
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.IPartitionCubeWorkspaceCollection
import kd.bos.olapServer2.transactions.TransactionManager

/**
 * Sandbox模式下的IcubeWorkspace
 */
class SandboxCubeWorkspaceProxy
constructor(private val realCubeWorkspace: CubeWorkspace,
            private val tempPool: ByteBufferResourcePool,
            private val metadataLockInstance: Closeable)
    : ICubeWorkspaceProxy {

    // Owned by this proxy and closed in close(); every writer and query session it creates is
    // given this same instance.
    private val sandBoxList: SandboxInputRowList

    override val metadataStorage: ICubeMetadataStorage

    override val transactionManager: TransactionManager

    init {
        val resources = ArrayList<AutoCloseable>()
        val autos = ManagedResourceList(resources)
        // If either storage constructor throws, every resource registered through autos so far is
        // closed, and errors from closing are ignored. The original exception is then rethrown, so
        // a half-built proxy keeps nothing open.
        try {
            sandBoxList = autos.put(SandboxInputRowList(realCubeWorkspace, tempPool))
            metadataStorage = autos.put(SandboxCubeMetadataStorage(realCubeWorkspace.metadata))
            // A separate TransactionManager instance that starts from 0L, not the real workspace's
            // manager.
            transactionManager = TransactionManager(0L)
        } catch (ex: Throwable) {
            // release the resources created so far, then rethrow
            for (res in resources) {
                try {
                    res.close()
                } catch (e: Throwable) {
                }
            }
            throw ex
        }
    }

    // withLock is ignored, because SandboxInputRowWriter always takes the sandbox list's write
    // lock in its constructor and holds it until it is closed.
    override fun createWriter(strategy:  IAddOrUpdateStrategy<IMeasureValues>?, withLock: Boolean): IInputRowWriter {
        return SandboxInputRowWriter(this.sandBoxList, this.realCubeWorkspace, strategy)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return SandboxQuerySession(query, realCubeWorkspace, isParallel, this.sandBoxList);
    }

    // Counts the real partition row sizes captured when the list was built plus the rows added in
    // the sandbox.
    override val rowCount: Long
        get() =  sandBoxList.rowCount

    // Does nothing: the sandbox data is kept until close().
    override fun gc(metadataLock: ICubeMetadataLock) {
    }

    override val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = throw SandboxUtils.notSupportedException("partitionWorkspaces")

    // Returns the same proxy, so the sandbox keeps the metadata storage it was built with.
    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        return this
    }

    override val partitionRowSizeSnapshot: LongArray
        get() = throw SandboxUtils.notSupportedException("getPartitionRowSizeSnapshot")

    override fun close() {
        sandBoxList.close()
        metadataLockInstance.close()
    }

}
