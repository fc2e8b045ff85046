/*
 * Stores fixed-width rows of dimension keys, one 4-byte int per dimension, in fixed-size segments
 * allotted from a container, with segmentIndexes mapping each segment number to its container
 * offset. Appends, reads and equality checks each keep their own cached segment buffer, so
 * consecutive accesses within one segment skip the offset lookup. The row count is kept in memory
 * and reaches the metadata only on flush, which also flushes the segment index list when that list
 * is Flushable.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IListEqualEx
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.AbstractSegment.Companion.getSegmentIndex
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.AbstractSegment.Companion.getSegmentRowIndex

class MinMutableListDimensionKeys(
    dimensionCount: Int,
    private val segmentIndexes: IMutableListLong,
    private val metadata: IListMetadata,
    private val container: IMutableFixedSegmentContainer
) : IMutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, Flushable {
    /**
     * Bytes per row, dimensionCount times 4: with 3 dimensions a row takes 12 bytes, and row r of
     * a segment starts at byte 12r.
     */
    private val _rowSize: Long
    private var _count: Long
    /**
     * Buffer of the segment currently receiving appends; it is null after construction until add
     * or addSegment fills it in.
     */
    private var _lastAddBuffer: IByteBuffer?
    private val _intArrayCacheForGet: IntArray
    /**
     * Wraps _intArrayCacheForGet, so every get returns this same object and the next get
     * overwrites its contents; callers must copy any keys they want to keep.
     */
    private val _keyCacheForGet: IntArrayDimensionKeys
    private var _lastGetSegmentBuffer: IByteBuffer?
    private var _lastGetSegmentIndex: Long
    private var _lastEqualSegmentBuffer: IByteBuffer?
    private var _lastEqualSegmentIndex: Long
    override val count: Long
        get() = _count
    
    init {
        _lastAddBuffer = null
        _intArrayCacheForGet = IntArray(dimensionCount)
        _keyCacheForGet = IntArrayDimensionKeys(_intArrayCacheForGet)
        _lastGetSegmentBuffer = null
        // -1 marks that no segment is cached yet for get.
        _lastGetSegmentIndex = -1L
        _lastEqualSegmentBuffer = null
        _lastEqualSegmentIndex = -1L
        _rowSize = dimensionCount * 4L
        // Resumes from the persisted count, so appending continues after the last flushed row.
        _count = metadata.count
    }
    
    /**
     * Appends at position count and returns that position. Only value.count ints are written,
     * starting at the row's byte offset in its segment.
     */
    override fun add(value: IDimensionKeys): Long {
        val index: Long = count
        val segmentRowIndex: Long = getSegmentRowIndex(index)
        // Row 0 of a segment means no segment exists yet for this row, so a fresh one is allotted
        // and becomes the add buffer.
        if (segmentRowIndex == 0L) {
            this.addSegment(index)
        }
        var lastAddBuffer: IByteBuffer? = this._lastAddBuffer
        // Reached after construction when the row's segment already exists; its buffer is found
        // through the offset stored in segmentIndexes.
        if (lastAddBuffer == null) {
            val offset: Long = this.segmentIndexes.get(getSegmentIndex(index))
            lastAddBuffer = this.container.immutableObject.getBuffer(offset)
            this._lastAddBuffer = lastAddBuffer
        }
        val startOffset: Long = segmentRowIndex * this._rowSize
        val array: IntArray = value.array
        lastAddBuffer.putIntArray(startOffset, array, 0, value.count)
        val l: Long = count
        this._count = l + 1L
        return l
    }
    
    /**
     * Allots a segment and appends its offset; the require checks that the list position it lands
     * at equals the segment number of index, keeping segmentIndexes in step with the rows.
     */
    private fun addSegment(index: Long) {
        val offset: Long = this.container.allot()
        require(getSegmentIndex(index) == this.segmentIndexes.add(offset))
        this._lastAddBuffer = this.container.immutableObject.getBuffer(offset)
    }
    
    /**
     * Reads dimensionCount ints spaced 4 bytes apart from the row start; for example, row 5 with 3
     * dimensions reads bytes 60, 64 and 68 of its segment.
     */
    override operator fun get(index: Long): IDimensionKeys {
        val segmentIndex: Long = getSegmentIndex(index)
        var buffer: IByteBuffer? = this._lastGetSegmentBuffer
        if (segmentIndex != this._lastGetSegmentIndex || buffer == null) {
            buffer = this.switchGetSegment(segmentIndex)
        }
        val cache: IntArray = this._intArrayCacheForGet
        val segmentRowIndex: Long = getSegmentRowIndex(index)
        var rowStartOffset: Long = segmentRowIndex * this._rowSize
        var i = 0
        val size: Int = cache.size
        while (i < size) {
            cache[i] = buffer.getInt(rowStartOffset)
            rowStartOffset += 4L
            i++
        }
        return this._keyCacheForGet
    }
    
    private fun switchGetSegment(segmentIndex: Long): IByteBuffer {
        val offset: Long = this.segmentIndexes.get(segmentIndex)
        val buffer: IByteBuffer = this.container.immutableObject.getBuffer(offset)
        this._lastGetSegmentBuffer = buffer
        this._lastGetSegmentIndex = segmentIndex
        return buffer
    }
    
    /**
     * Compares value with the stored row int by int and stops at the first mismatch. It uses its
     * own cached segment, separate from get's, so interleaved calls on different segments don't
     * evict each other's buffer. Only value.count ints are compared.
     */
    override fun isValueAtIndex(index: Long, value: IDimensionKeys): Boolean {
        val segmentIndex: Long = getSegmentIndex(index)
        var buffer: IByteBuffer? = this._lastEqualSegmentBuffer
        if (segmentIndex != _lastEqualSegmentIndex || buffer == null) {
            buffer = this.switchEqualSegment(segmentIndex)
        }
        val segmentRowIndex: Long = getSegmentRowIndex(index)
        var rowStartOffset: Long = segmentRowIndex * this._rowSize
        val count: Int = value.count
        var i = 0
        while (i < count) {
            if (value[i] != buffer.getInt(rowStartOffset)) {
                return false
            }
            rowStartOffset += 4L
            i++
        }
        return true
    }
    
    private fun switchEqualSegment(segmentIndex: Long): IByteBuffer {
        val offset: Long = this.segmentIndexes.get(segmentIndex)
        val buffer: IByteBuffer = this.container.immutableObject.getBuffer(offset)
        this._lastEqualSegmentBuffer = buffer
        this._lastEqualSegmentIndex = segmentIndex
        return buffer
    }
    
    /**
     * Rows added since the last flush are not counted in metadata until this runs.
     */
    override fun flush() {
        metadata.count = count
        if (segmentIndexes is Flushable) {
            segmentIndexes.flush()
        }
    }
    
    /**
     * Returns a segment's storage to the container, using the offset recorded for that segment
     * number.
     */
    fun release(segmentIndex: Long) {
        val offset: Long = segmentIndexes.get(segmentIndex)
        container.release(offset)
    }
}
