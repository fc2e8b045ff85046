/*
 * Buffers dimension-key rows column by column in segments of 65536 rows. Each full segment is
 * zipped per dimension into the resource pool. flush stores the final partial segment unzipped,
 * records the split point and row count, then builds the dimension-keys dictionary from them.
 * Writes are rejected once flush has run.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IDimensionKeysWriter
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.collections.MutableIndexMap
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.bitmapIndexes.WriterArrayPool

class DimensionKeysWriter(
        val type : String,
        private val resourcePool : CubeResourcePool) : IDimensionKeysWriter {

    private val _dimensionCount : Int = resourcePool.sharedResource.dimensionCount
    private val _arrayPool : WriterArrayPool =  WriterArrayPool.getOrCreate()
    /**
     * One int column per dimension, reused for every segment; a row's index within its segment is
     * its slot.
     */
    private val _cache = _arrayPool.createSegmentCellSetCache(_dimensionCount)
    private var _writeCount : Long = 0
    private var _isFlush : Boolean = false

    // 每段 65536 行
    private fun getSegmentStartIndex(rowCount: Long) : Long = rowCount and 0x7fffffffffff0000L
    private fun getLastSegmentCount(rowCount: Long) : Int = (rowCount and 0xffffL).toInt()
    private fun isFullSegment(rowCount: Long) : Boolean = getLastSegmentCount(rowCount) == 0
    private fun getSegmentCount(rowCount: Long) : Long = rowCount shr 16

    override fun write(keys: IntArray) {
        require(!_isFlush)
        // Slot for this row is its position in the current segment, computed before the count is
        // incremented.
        val lastSegmentCount = getLastSegmentCount(_writeCount)
        for(i in 0 until _dimensionCount)
        {
            _cache.getIntArray(i)[lastSegmentCount] = keys[i]
        }
        _writeCount++
        if(isFullSegment(_writeCount))
        {
            for(dimensionPosition in 0 until _dimensionCount)
            {
                resourcePool.zipInputRowList.zip(_arrayPool, dimensionPosition, _cache.getIntArray(dimensionPosition), _writeCount - 65536)
            }
        }
    }

    private fun writeUnzipSegment()
    {
        // Rows before this index are already zipped. If the total is an exact multiple of 65536,
        // no unzipped rows are added.
        val splitCount = getSegmentStartIndex(_writeCount)
        resourcePool.sharedResource.mainUnzipKeyMetadata.start = getSegmentCount(splitCount)
        val list = resourcePool.dataStorage.createUnzipMutableListDimensionKeys(splitCount)
        val cacheArray = IntArray(_dimensionCount)
        val dimensionKeys = IntArrayDimensionKeys(cacheArray)
        val lastSegmentCount = getLastSegmentCount(_writeCount)
        for(segmentRowIndex in 0 until lastSegmentCount)
        {
            for(dimension in 0 until _dimensionCount)
            {
                cacheArray[dimension] = _cache.getIntArray(dimension)[segmentRowIndex]
            }
            // One IntArrayDimensionKeys over cacheArray is passed for every row, with the array
            // refilled before each add.
            list.add(dimensionKeys)
        }
        list.flush()
        resourcePool.splitCount = splitCount
        resourcePool.rowCount = _writeCount
    }

    private fun buildDictionary()
    {
        // Reads splitCount and rowCount, so it must run after writeUnzipSegment has set them.
        val map : IMutableIndexMap<*> = resourcePool.dataStorage.createDimensionKeysMap(resourcePool.splitCount, resourcePool.rowCount)
        (map as MutableIndexMap<*>).buildDictionary()
        map.flush()
    }

    override fun flush() {
        // Only the first flush writes; later calls do nothing.
        if(!_isFlush) {
            _isFlush = true
            writeUnzipSegment()
            buildDictionary()
        }
    }

    override fun close() {
        // no impl.
    }
}
