/*
 * Writes cube rows into the workspace's input row list while holding the cube data write lock
 * taken in the constructor. The constructor takes the lock, reads the list and its current segment
 * index, fires the creating event and builds the plugin observer; if any of that throws, it
 * releases the lock. Each write raises a counter, and every 0x80000 counted writes yieldLock
 * flushes the list, submits zip tasks for finished segments and, when other threads are queued,
 * hands the lock over and takes it back. The writer is also the dictionary observer and observer
 * context: it records the index and key of the latest add or update before passing them to the
 * plugin observer. force flushes, notifies and commits; close releases the lock and rolls back a
 * transaction that is still active.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionStatus

class BasicInputRowWriter(
    private val cubeWorkspace: CubeWorkspace,
    private val realWorkspace: BasicCubeWorkspace,
    private val _tran: ITransaction,
    private val _strategy: IAddOrUpdateStrategy<IMeasureValues>?,
    private val dataLock: ICubeDataLock?
) : IInputRowWriter, ICubeDataObserverContext, IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {
    
    
    /**
     * Nanoseconds spent waiting for the write lock, summed over the first acquisition and every
     * reacquisition in yieldLock.
     */
    private var _lockTime: Long = 0
    private var _writeLock: Closeable?
    private var writeCount: Long = 0
    /**
     * Counts adds and observed updates since the last force; force notifies the observer only when
     * this is positive.
     */
    private var validWriteCount: Long = 0
    /**
     * Segment index up to which zip tasks have been submitted; trySubmitDataZip submits only the
     * segments beyond it.
     */
    private var initSegmentIndex: Long
    private var inputRowList: InputRowList
    private val _observer: ICubeDataObserver?
    private var _index: Long = -1
    private var _currentKey: IDimensionKeys = EmptyDimensionKeys
    private val creatingEventArgs = InputRowWriterCreatingEventArgs(this)
    private val _cubeId: Int

    init {
        val start = System.nanoTime()
        // With no dataLock, no lock is taken; otherwise this waits up to 1800 seconds.
        this._writeLock = dataLock?.getWriteLock(1800, TimeUnit.SECONDS)
        this._lockTime = System.nanoTime() - start

        try {
            this.inputRowList = realWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
            cubeWorkspace.inputRowWriterCreating.invoke(cubeWorkspace.plugins.context, creatingEventArgs)
            _observer = creatingEventArgs.createCubeDataObserver()
        } catch (ex: Throwable) {
            if (this._writeLock != null) {
                this._writeLock?.close()
            }
            throw ex
        }

        _cubeId = cubeWorkspace.cubeId
    }

    //region IInputRowWriter implements
    override val strategy: IAddOrUpdateStrategy<IMeasureValues>?
        get() = _strategy


    // Each segment holds 65536 rows.
    private fun getLastSegmentIndex(inputRowList: InputRowList): Long {
        // For example, a count of 200000 gives 200000 shr 16 = 3 full segments.
        return inputRowList.count shr 16
    }

    // Every 0x80000 writes the lock may be handed over to waiting threads.
    private fun incrementWriteCount() {
        // The counter is reset to zero after a lock handover and by force, so the interval starts
        // again from there.
        writeCount++
        if (writeCount and 0x7ffff == 0L) {
            yieldLock()
        }
    }

    private fun yieldLock() {
        // Rows are flushed and zip tasks submitted before the lock is released, so others never
        // see unflushed rows.
        inputRowList.flush()
        trySubmitDataZip()
        if (dataLock != null && dataLock.hasQueuedThreads) {
            _writeLock?.close()
            _writeLock = null
            val l = _lockTime
            val start = System.nanoTime()
            _writeLock = dataLock.getWriteLock(1800, TimeUnit.SECONDS)
            _lockTime = l + (System.nanoTime() - start)
            // The list and segment index are read again because the lock was released in between.
            inputRowList = realWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
            writeCount = 0
        }
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // This writer is passed as the observer only when a plugin observer exists; otherwise no
        // add or update callbacks are made.
        val observer = if (_observer == null) null else this
        // Returns true when the list's addOrUpdate result is negative.
        val result = inputRowList.addOrUpdate(key, value, this.strategy, observer) < 0
        incrementWriteCount()
        return result
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        this.addOrUpdate(key, value)
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        // No strategy means adds are allowed; when canAdd is false, the row is dropped and not
        // counted.
        val canAdd = this.strategy?.canAdd() ?: true
        if (canAdd) {
            _index = inputRowList.add(key, values)
            _currentKey = key
            validWriteCount++
            _observer?.onAdded(key, values)
            incrementWriteCount()
        }
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        // The incoming row index is converted to a partition row index before the list is read or
        // written.
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        var _values = values
        val s = this.strategy

        // A strategy that supports it merges the stored values with the new ones, and the merged
        // values are written.
        if (s != null && s.supportModifiedValue) {
            _values = s.modifiedValue(inputRowList.getMeasureValues(index), values)
        }
        val key = inputRowList.update(index, _values)
        // Updates whose values are all undefined are still written, but they are neither reported
        // nor counted as valid.
        if (_observer != null && !_values.allValuesIsUndefined()) {
            _index = index
            _currentKey = key
            validWriteCount++
            _observer.onUpdated(key, _values)
        }
        incrementWriteCount()
    }

    /**
     * Redo writes bypass the strategy, the observer and write counting, so they never trigger a
     * lock handover.
     */
    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        inputRowList.add(key, values)
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        inputRowList.update(rowIndex, values)
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        // A lookup still counts toward the handover interval.
        incrementWriteCount()
        return inputRowList.getKeyIndex(key)
    }

    override val writeLockTime: Long get() {
        return this._lockTime
    }

    override val transactionId: Long get() {
        return _tran.version.id
    }
    //endregion

    //region IMutableDictionaryObserver implements

    override fun onAdded(addIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (_observer != null) {
            _index = addIndex
            _currentKey = key
            validWriteCount++
            _observer.onAdded(key, value)
        }
    }

    override fun onUpdated(updateIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (_observer != null && !value.allValuesIsUndefined()) {
            _index = updateIndex
            _currentKey = key
            validWriteCount++
            _observer.onUpdated(key, value)
        }
    }

    //endregion

    //region ICubeDataObserverContext implements

    override val cubeId: Int get() {
        return _cubeId
    }

    override val partitionId: Int get() {
        return -1
    }

    override val index: Long get() {
        return _index
    }

    override val tid: Long get() {
        return _tran.version.id
    }

    override val globalIndex: Long get() {
        return _index
    }

    override val keyInPartition: IDimensionKeys get() {
        return _currentKey
    }

    //endregion

    private fun trySubmitDataZip() {
        val currentSegmentIndex = getLastSegmentIndex(inputRowList)
        // For example, with initSegmentIndex 3 and a current index of 5, two tasks are submitted
        // and initSegmentIndex becomes 5.
        if (currentSegmentIndex > initSegmentIndex) {
            val taskCount = currentSegmentIndex - initSegmentIndex
            val cubeDataLock = cubeWorkspace.metadataLock
            realWorkspace.resourcePool.zipTaskExecutor.submit(
                RuntimeZipTaskExecutor.ZipTaskContext(
                    cubeWorkspace.healthReports,
                    realWorkspace.resourcePool,
                    cubeDataLock, realWorkspace.dataLock
                ), taskCount
            )
            initSegmentIndex = currentSegmentIndex
        }
    }

    override fun force() {
        inputRowList.flush()
        trySubmitDataZip()
        // The observer is told to force and flush only if something was recorded since the last
        // force.
        if (validWriteCount > 0) {
            if (_observer != null) {
                _observer.onForcePartition()
                _observer.onFlush()
            }
            validWriteCount = 0
        }
        // The commit comes after the flush and the notifications.
        _tran.commit()
        writeCount = 0
    }

    @Throws(IOException::class)
    override fun close() {
        _writeLock?.close()
        // A transaction that force did not commit is rolled back when the writer closes.
        if (_tran.state === TransactionStatus.Active) {
            _tran.rollback()
        }
    }
}
