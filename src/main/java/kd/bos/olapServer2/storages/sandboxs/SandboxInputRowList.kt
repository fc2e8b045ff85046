/*
 * Holds a sandbox's changes to a cube and splits them by whether the row already exists in the
 * real workspace. A row found in the real cube, within the partition sizes captured at
 * construction, is stored under its real row index in updatedDataMap. Any other row is stored by
 * its dimension keys in addedDataMap. Both maps come from one SandboxCubeStorage backed by the
 * temp pool. Writers hold the write lock and readers the read lock, each taken as a Closeable.
 * Calc updates reach added rows through the reserved partition position
 * SANDBOX_ADD_DATA_PARTITION.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.io.Flushable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil

/**
 * 沙箱下的inputRowList.
 */
class SandboxInputRowList (cubeWorkspace: CubeWorkspace, tempPool: ByteBufferResourcePool):Closeable, Flushable{

    /**
     * Without a pool argument, the list creates its own ByteBufferResourcePool.
     */
    constructor(cubeWorkspace: CubeWorkspace) : this(cubeWorkspace, ByteBufferResourcePool(""))

    val updatedDataMap: IMutableDictionary<Long, Any?>
    private val addedDataMap: SandboxMutableDictionary4Added
    /**
     * Captured once at construction, so rows added to the real cube later fall outside this range
     * and are stored as added rows.
     */
    private val partitionRowSizeSnapshot: LongArray;
    val dataLock = ReentrantReadWriteLock()
    val sandboxCubeStorage: SandboxCubeStorage

    val addedDataCount: Long get() = addedDataMap.count;

    init {
        sandboxCubeStorage = SandboxCubeStorage(cubeWorkspace.metadata, CachedByteBufferProvider(tempPool));
        updatedDataMap = sandboxCubeStorage.createMutableSandboxUpdatedDict();
        addedDataMap = sandboxCubeStorage.createSandboxAddedDict();
        partitionRowSizeSnapshot = cubeWorkspace.partitionRowSizeSnapshot;
    }

    val updatedDataCount: Long get() = updatedDataMap.count;

    /**
     * Blocks until the write lock is held. The returned Closeable unlocks on its first close and
     * ignores any later close.
     */
    fun getWriteLock() : Closeable {
        val writeLock = dataLock.writeLock();
        writeLock.lock();
        return LockInstance(writeLock);
    }

    fun getReadLock() : Closeable {
        val readLock = dataLock.readLock();
        readLock.lock();
        return LockInstance(readLock);
    }

    /**
     * getRowIndex returns -1 for a key that is not in the real cube, and such a key goes to the
     * added map. For example, with snapshot [100, 50], a key at row 60 of partition 1 also goes to
     * the added map because 60 >= 50. This method always returns true.
     */
    fun addOrUpdate(key: IDimensionKeys, value: Any?, getRowIndex: GetRowIndexByKeyFun ): Boolean {
        var rowIndex = getRowIndex(key);
        if (rowIndex != -1L && !this.isOutOfPartitionRange(rowIndex)){
            updatedDataMap.addOrUpdate(rowIndex, value);
        } else {
            addedDataMap.addOrUpdate(key, value);
        }
        return true;
    }

    private class LockInstance(private val lock: Lock) : Closeable {
        private var _isClosed = false

        override fun close() {
            if (!_isClosed) {
                lock.unlock()
                _isClosed = true
            }
        }
    }


    /**
     * The partition position of rowIndex picks the target. SANDBOX_ADD_DATA_PARTITION means the
     * in-partition index addresses an entry of the added map; any other position is treated as a
     * real row index.
     */
    fun update4Calc(rowIndex: Long, value: Any?){
        val partitionIndex = RowIndexUtil.getPartitionPosition(rowIndex);
        if(partitionIndex == SANDBOX_ADD_DATA_PARTITION){
            var addDataRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex);
            addedDataMap.update(addDataRowIndex, value);
        }else{
            this.updatedDataMap.addOrUpdate(rowIndex, value);
        }
    }

    /**
     * Calls add on the added map directly and never looks the key up in the real cube.
     */
    fun addOrUpdate4Calc(key: IDimensionKeys, value: Any?){
        addedDataMap.add(key, value);
    }

    /**
     * With snapshot [100, 50], partition 1 row 49 is in range and row 50 is out. Partition 2 is
     * out because 2 >= the snapshot's size of 2.
     */
    fun isOutOfPartitionRange(rowIndex: Long): Boolean {
        val partitionIndex = RowIndexUtil.getPartitionPosition(rowIndex)
        val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)
        return (partitionIndex >= partitionRowSizeSnapshot.count()) || (partitionRowIndex >= partitionRowSizeSnapshot[partitionIndex])
    }

    /**
     * With snapshot [100, 50] and 3 added rows, the count is 153.
     */
    val rowCount: Long get()  = partitionRowSizeSnapshot.sum() + addedDataCount;


    fun createImmutableSandboxUpdatedDict(): IImmutableDictionary<Long, Any?>{
        return sandboxCubeStorage.createImmutableSandboxUpdatedDict();
    }

    fun getAddedDataDimensionList(dimension: Dimension): IImmutableListInt{
        return sandboxCubeStorage.createSandboxAddedImmutableDimensionList(dimension);
    }

    fun getAddedDataMeasureList(): IImmutableList<Any?>{
        return sandboxCubeStorage.createSandboxAddedImmutableListMeasure();
    }

    /**
     * Closing the shared storage releases both maps and the lists built from it.
     */
    override fun close(){
        sandboxCubeStorage.close();
    }

    /**
     * Only maps that implement Flushable are flushed; the others are skipped.
     */
    override fun flush() {
        (updatedDataMap as? Flushable)?.flush()
        (addedDataMap as? Flushable)?.flush()
    }

    fun getAddedDataMap(): IMutableDictionary<IDimensionKeys, Any?> {
        return addedDataMap
    }

    fun getAddedDataValue(rowIndex: Long): Any? {
        return addedDataMap.getAddedDataValue(rowIndex);
    }

    companion object {
        /**
         * A partition position reserved for addressing rows of the added map in update4Calc.
         */
        const val SANDBOX_ADD_DATA_PARTITION = 8388607
    }
}
