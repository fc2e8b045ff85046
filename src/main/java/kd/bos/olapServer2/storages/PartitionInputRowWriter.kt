/*
 * Writes dimension-key/measure rows into a cube split across partitions, routing each key to its
 * partition's InputRowList and holding the write lock of only one partition at a time. Each write
 * goes through getSubInputRowList, which keeps the current partition cached; on a partition change
 * it flushes the old list, releases its lock and locks the new partition. Flushing folds in the
 * write counters, notifies the optional data observer and submits zip tasks for newly filled
 * 65536-row segments. The writer is also the observer's context and the list's add/update
 * observer, so the observer reads the current partition, key and row index from it. Callers finish
 * with force to commit, and close releases the lock and rolls back a transaction that is still
 * active.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.EmptyPartitionItem
import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * 只同时缓存一个持有写锁的分区
 */
class PartitionInputRowWriter(private val cubeWorkspace: CubeWorkspace,
                              private val _tran: ITransaction,
                              override val strategy: IAddOrUpdateStrategy<IMeasureValues>?,
                              private val subCubeWorkspaces: IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>,
                              val withLock: Boolean) : IInputRowWriter, ICubeDataObserverContext, IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {
    /**
     * Total nanoseconds spent waiting for partition write locks, summed over every switch.
     */
    private var _lockTime = 0L

    override val writeLockTime: Long get() = _lockTime

    override val transactionId: Long get() {
        return _tran.version.id
    }

    private val metadata: Cube get() {
        return cubeWorkspace.metadata
    }

    /**
     * Takes an already computed partition position. The key is set into currentMarkKey only after
     * the lookup, because a switch replaces currentMarkKey with a fresh instance.
     */
    private fun getSubInputRowList(key: IDimensionKeys, partitionPosition: Int): InputRowList {
        val subInputRowList = getSubInputRowList(partitionPosition)
        currentMarkKey.baseKeys = key
        return subInputRowList
    }

    private fun getSubInputRowList(key: IDimensionKeys): InputRowList {
        val partitionPosition = cubeWorkspace.metadata.partition.getPartitionPosition(key)
        val subInputRowList = getSubInputRowList(partitionPosition)
        currentMarkKey.baseKeys = key
        return subInputRowList
    }

    /**
     * Returns the cached list when the partition is unchanged; otherwise it switches partitions.
     */
    private fun getSubInputRowList(partitionPosition: Int): InputRowList {
        val inputRowList = currentInputRowList
        if (currentPartitionPosition == partitionPosition && inputRowList != null) {
            // 0x7ffff is 524287, so the check runs each time the count since the last flush is a
            // multiple of 524288, including 0. If threads are queued on the data lock, it switches
            // to the same partition again, which flushes, releases and reacquires the lock to give
            // them a chance. Otherwise it only flushes.
            if (partitionWriteCount and 0x7ffff == 0L) {
                if (currentPartition?.dataLock?.hasQueuedThreads == true) {
                    return switchInputRowList(partitionPosition)
                } else {
                    flushCurrentInputRowList()
                }
            }
            return inputRowList
        }
        return switchInputRowList(partitionPosition)
    }

    /**
     * Row count divided by 65536; e.g. 200000 rows gives segment 3.
     */
    private fun getLastSegmentIndex(inputRowList: InputRowList): Long {
        return inputRowList.count shr 16
    }

    /**
     * The order matters: switchLock flushes the previous list while the current* fields still
     * describe it, and only then are those fields replaced.
     */
    private fun switchInputRowList(partitionPosition: Int): InputRowList {
        val newSubCubeWorkspace = switchLock(partitionPosition)
        currentPartition = newSubCubeWorkspace
        currentPartitionPosition = partitionPosition
        currentMarkKey = MarkDimensionKeys(newSubCubeWorkspace.metadata, EmptyDimensionKeys)
        currentPartitionItem = newSubCubeWorkspace.partitionItem
        val inputRowList = newSubCubeWorkspace.inputRowList
        currentInputRowList = inputRowList
        // Remembers the starting segment, so the next flush can tell how many segments were filled
        // while this partition was current.
        currentPartitionInitSegmentIndex = this.getLastSegmentIndex(inputRowList)
        return inputRowList
    }

    private fun flushCurrentInputRowList() {
        val currentInputRowList = currentInputRowList
        if (currentInputRowList != null) {
            currentInputRowList.flush()
            // Partition counters are folded into writeCount and reset only when something was
            // written. onForcePartition fires only if some of those writes reached the observer.
            if (partitionWriteCount > 0) {
                writeCount += partitionWriteCount
                if (partitionValidWriteCount > 0) {
                    hasValidWrite = true
                    dataObserver?.onForcePartition()
                    partitionValidWriteCount = 0
                }
                partitionWriteCount = 0
            }
            // E.g. a start segment of 1 (70000 rows) and 200000 rows now gives segment 3, so 2 zip
            // tasks are submitted and 3 becomes the new start.
            val lastSegmentIndex = getLastSegmentIndex(currentInputRowList)
            if (lastSegmentIndex > currentPartitionInitSegmentIndex) {
                this.submitDataZip(lastSegmentIndex - currentPartitionInitSegmentIndex)
            }
            currentPartitionInitSegmentIndex = lastSegmentIndex
        }
    }

    /**
     * Flushes and releases the current partition before locking the next, so at most one write
     * lock is held. With withLock false no lock is taken and no wait time is recorded.
     */
    private fun switchLock(partitionPosition: Int): PartitionCubeWorkspace {
        flushCurrentInputRowList()
        currentLock?.close()
        val newSubCubeWorkspace = subCubeWorkspaces.getOrCreate(partitionPosition)
        if (withLock) {
            val stamp = System.nanoTime()
            // Waits up to 1800 seconds for the partition's write lock; the elapsed time is added
            // to _lockTime even when no waiting was needed.
            currentLock = newSubCubeWorkspace.dataLock.getWriteLock(1800, TimeUnit.SECONDS)
            _lockTime += (System.nanoTime() - stamp)
        }
        return newSubCubeWorkspace
    }

    /**
     * Returns true when the list's addOrUpdate result is negative. This writer is passed as the
     * list observer only when a data observer exists, so onAdded and onUpdated below run only
     * then.
     */
    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        val r = getSubInputRowList(key).addOrUpdate(currentMarkKey, value, strategy, if (dataObserver == null) null else this) < 0
        partitionWriteCount++
        return r
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        addOrUpdate(key, value)
    }

    /**
     * Adds only when there is no strategy or the strategy allows adding. The returned row index is
     * kept in _index so the observer can read it through index.
     */
    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        if (strategy?.canAdd() != false) {
            _index = getSubInputRowList(key).add(currentMarkKey, values)
            partitionWriteCount++
            if (dataObserver != null) {
                dataObserver.onAdded(key, values)
                partitionValidWriteCount++
            }
        }
    }

    /**
     * rowIndex is a global index: its high 24 bits pick the partition and its low 40 bits pick the
     * row inside it.
     */
    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val inputRowList = getSubInputRowList(RowIndexUtil.getPartitionPosition(rowIndex))
        // A strategy that supports modified values merges the stored measures with the new ones;
        // otherwise the new values are written as given.
        val mv = strategy?.let {
            if (it.supportModifiedValue) {
                return@let it.modifiedValue(inputRowList.getMeasureValues(index), values)
            }
            return@let values
        } ?: values
        val key = inputRowList.update(index, mv)
        if (dataObserver != null && !mv.allValuesIsUndefined()) {
            _index = index
            // The key returned by update is wrapped with the partition item and exposed through
            // currentMarkKey. Rows whose values are all undefined are not reported.
            currentMarkKey.baseKeys = UnMarkDimensionKeys(cubeWorkspace.metadata, currentPartitionItem, key)
            dataObserver.onUpdated(currentMarkKey.baseKeys, mv)
            partitionValidWriteCount++
        }
        partitionWriteCount++
    }

    /**
     * Redo replay writes straight to the partition list, with no write counting, strategy or
     * observer calls, so replayed rows are not reported again.
     */
    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        getSubInputRowList(partitionId).add(key, values)
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        getSubInputRowList(partitionId).update(rowIndex, values)
    }

    /**
     * Counts as a write, so it also takes part in the periodic lock check. It returns the global
     * index built from the partition position and the row index inside the partition.
     */
    override fun getKeyIndex(key: IDimensionKeys): Long {
        partitionWriteCount++
        val partitionPosition = cubeWorkspace.metadata.partition.getPartitionPosition(key)
        val rowIndex = getSubInputRowList(key, partitionPosition).getKeyIndex(currentMarkKey)
        return RowIndexUtil.getRowIndex(partitionPosition, rowIndex)
    }

    /**
     * Callback from InputRowList.addOrUpdate. It forwards the key held in currentMarkKey rather
     * than the list's key argument, and counts a valid write.
     */
    override fun onAdded(addIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (dataObserver != null) {
        _index = addIndex
        dataObserver.onAdded(currentMarkKey.baseKeys, value)
        partitionValidWriteCount++
        }
    }

    /**
     * Updates whose values are all undefined are neither forwarded nor counted as valid.
     */
    override fun onUpdated(updateIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (dataObserver != null) {
            if (!value.allValuesIsUndefined()) {
                _index = updateIndex
                dataObserver.onUpdated(currentMarkKey.baseKeys, value)
                partitionValidWriteCount++
            }
        }
    }

    override val cubeId: Int get() {
        return cubeWorkspace.cubeId
    }

    override val tid: Long get() {
        return this._tran.version.id
    }

    /**
     * Stays -1 until the first write selects a partition.
     */
    override val partitionId: Int get() {
        return currentPartitionPosition
    }

    private var _index: Long = -1L
    override val index: Long get() {
        return _index
    }

    override val globalIndex: Long get() {
        return RowIndexUtil.getRowIndex(currentPartitionPosition, _index)
    }

    override val keyInPartition: IDimensionKeys get() {
        return currentMarkKey
    }

    private val creatingEventArgs: InputRowWriterCreatingEventArgs = InputRowWriterCreatingEventArgs(this)
    /**
     * Null when the creating event args yield no observer; every observer step is then skipped.
     */
    private val dataObserver: ICubeDataObserver?

    private var currentLock: Closeable? = null
    private var currentInputRowList: InputRowList? = null
    private var currentPartition: PartitionCubeWorkspace? = null
    private var currentPartitionInitSegmentIndex = 0L
    private var currentPartitionPosition = -1
    private var currentPartitionItem: IPartitionItem = EmptyPartitionItem
    private var currentMarkKey: MarkDimensionKeys = MarkDimensionKeys(cubeWorkspace.metadata, EmptyDimensionKeys)
    /**
     * Writes since the last flush of the current partition. partitionValidWriteCount counts only
     * the writes reported to the observer.
     */
    private var partitionWriteCount: Long = 0L
    private var writeCount: Long = 0L
    private var partitionValidWriteCount: Long = 0L
    /**
     * Set once any flushed partition had an observed write; force uses it to decide whether to
     * call onFlush.
     */
    private var hasValidWrite = false

    /**
     * The creating event is raised first, and the observer is then taken from the same event args.
     */
    init {
        cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
        dataObserver = creatingEventArgs.createCubeDataObserver()
    }

    /**
     * Zip tasks go to the current partition's resource pool, with the cube's metadata lock and the
     * partition's data lock in the task context.
     */
    private fun submitDataZip(taskCount: Long) {
        val metadataLock = cubeWorkspace.metadataLock
        currentPartition?.let {
            it.resourcePool.zipTaskExecutor.submit(RuntimeZipTaskExecutor.ZipTaskContext(
                    cubeWorkspace.healthReports,
                    it.resourcePool,
                    metadataLock,
                    it.dataLock), taskCount)
        }
    }

    /**
     * Flushes the last partition, calls the observer's onFlush only if some valid write happened,
     * then commits the transaction.
     */
    override fun force() {
        flushCurrentInputRowList()
        if (hasValidWrite) {
            dataObserver?.onFlush()
        }
        _tran.commit()
    }

    /**
     * Releases the held lock; a transaction still in the Active state is rolled back.
     */
    override fun close() {
        currentLock?.close()
        if (_tran.state == TransactionStatus.Active) {
            _tran.rollback()
        }
    }
}
