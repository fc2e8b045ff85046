/*
 * Writes input rows in sandbox mode: it keeps only the first measure value of each row and stores
 * it in the shared SandboxInputRowList. Construction opens a writer on the real workspace first,
 * which is then used only to turn dimension keys into real row indexes. It then blocks on the
 * sandbox list's write lock and holds it until close, and the time spent waiting is added to
 * writeLockTime. Redo and plain add operations, and key lookup on this writer, throw not-supported
 * exceptions.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.ArrayList

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

/**
 * Sandbox 模式下的IInputRowWriter
 */
internal class SandboxInputRowWriter(private val sandBoxList: SandboxInputRowList, cubeWorkspace: CubeWorkspace, override val strategy: IAddOrUpdateStrategy<IMeasureValues>?) : IInputRowWriter {
    private val realCubeIndexMap: IInputRowWriter
    private val _writeLock: Closeable
    private var _lockTime: Long

    init {
        val resources = ArrayList<AutoCloseable>()
        val autos = ManagedResourceList(resources)
        try {
            // The real writer is opened with a null strategy and serves only key lookups. It is
            // registered first, so it is closed if taking the lock throws.
            realCubeIndexMap = autos.put(cubeWorkspace.createWriter(null))

            val start = System.nanoTime()
            _writeLock = sandBoxList.getWriteLock()
            // Wait time for the sandbox write lock, in nanoseconds.
            _lockTime = System.nanoTime() - start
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

    /**
     * Adds the real writer's lock wait to this writer's own wait for the sandbox lock.
     */
    override val writeLockTime: Long get() = realCubeIndexMap.writeLockTime + _lockTime

    override val transactionId: Long get() = realCubeIndexMap.transactionId

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // Only measure 0 is stored; any other measure values in the row are dropped.
        val valueData = value[0];
        return sandBoxList.addOrUpdate(key, valueData,  {realCubeIndexMap.getKeyIndex(it)});
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        val valueData = value.get(0);
        sandBoxList.addOrUpdate4Calc(key, valueData);
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("add4Calc");
    }

    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("add4Redo")
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        sandBoxList.update4Calc(rowIndex, values[0])
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("update4Redo")
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        throw SandboxUtils.notSupportedException("getKeyIndex")
    }

    /**
     * Flushes the sandbox maps only; the real writer is not flushed.
     */
    override fun force() {
        sandBoxList.flush();
    }

    /**
     * Closes the real writer, then releases the sandbox write lock so that other writers and
     * readers can proceed.
     */
    override fun close() {
        realCubeIndexMap.close();
        _writeLock.close();
    }
}
