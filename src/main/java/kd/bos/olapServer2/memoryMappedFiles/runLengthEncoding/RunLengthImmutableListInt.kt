/*
 * Reads a long list of ints split into segments of 65536 elements, each stored run-length encoded
 * in one shared byte buffer. A per-segment position list locates each segment, and bit 63 of a
 * position selects the array or simple layout. A size-range collection built from the metadata
 * thresholds supplies each segment's value width. The most recently built segment is kept, so
 * repeated reads in one segment skip rebuilding it and keep its lookup cache.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.dataEntities.DynamicSizeRangeCollection
import kd.bos.olapServer2.memoryMappedFiles.IDynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * High-performance immutable list of integers. Especially suited for very large lists.
 */
open class RunLengthImmutableListInt(
    private val indexes: IImmutableListLong,
    protected val mainMetadata: IDynamicIntMetadata,
    protected val res: IDynamicByteBufferResource) : IImmutableListInt {

    protected var _count: Long = mainMetadata.count;
    protected var _buffer: IByteBuffer = res.contentBuffer;

    protected val _ranges = DynamicSizeRangeCollection();

    init {
        _ranges.build(mainMetadata.twoByteStart, mainMetadata.threeByteStart, mainMetadata.fourByteStart)
    }

    /**
     * Single-entry cache of the last built segment, keyed by segment index.
     */
    private var _lastGetSegment: RunLengthSegment? = null
    private var _lastGetSegmentIndex = -1L

    /**
     * Gets the integer at the given index.
     *
     * @param index
     * Index.
     *
     * @return The [Int].
     */
    override fun get(index: Long): Int {
        require(index in 0L until _count)

        // The upper bits pick the segment and the lower 16 bits the position inside it; e.g. index
        // 70000 is segment 1, position 4464.
        return getSegment(index shr 16).get((index and IndexMark).toInt())
    }

    /// <inheritdoc/>
    override fun batchGet(start: Long, end: Long, result: IntArray) {
        require(start in 0..end && end < _count)
        // result needs at least end-start+1 slots, filled from position 0.
        require(result.size > end - start);

        val sstart = start shr 16
        val send = end shr 16

        if (sstart == send) {
            val segment = getSegment(sstart)
            segment.batchGet((start and IndexMark).toInt(), (end and IndexMark).toInt(), result);
        } else {
            // Copies the tail of the first segment, every full middle one and the head of the
            // last; e.g. start 65530, end 131080 copies 6, then 65536, then 9 values, 65551 in
            // all.
            val count = send - sstart + 1L;
            var len = 0

            var segment = getSegment(sstart)
            var segmentStart = (start and IndexMark).toInt();
            segment.batchGet(segmentStart, SegmentElementCount - 1, result, len);
            len += SegmentElementCount - segmentStart;

            for (it in 1 until count - 1) {
                segment = getSegment(sstart + it);
                segment.batchGet(0, SegmentElementCount - 1, result, len);
                len += SegmentElementCount;
            }

            segment = getSegment(sstart + count - 1)
            val segmentEnd = (end and IndexMark).toInt()
            segment.batchGet(0, segmentEnd, result, len);
            len += segmentEnd + 1;
        }
    }

    protected open fun getSegment(segmentIndex: Long): RunLengthSegment {
        var lastGetSegment = _lastGetSegment
        if (_lastGetSegmentIndex == segmentIndex && lastGetSegment != null) {
            return lastGetSegment
        }

        // A cache miss builds a new segment object, so the previous segment's lookup cache is
        // dropped.
        val segmentStartPosition = indexes.get(segmentIndex)
        lastGetSegment = buildSegment(segmentIndex, segmentStartPosition)
        _lastGetSegment = lastGetSegment
        _lastGetSegmentIndex = segmentIndex
        return lastGetSegment
    }

    protected fun buildSegment(segmentIndex: Long, segmentStartPosition: Long): RunLengthSegment {
        // Only the segment holding index _count is partial; e.g. _count 70000 gives segment 1 a
        // count of 4464 and every lower segment 65536.
        val segmentCount = if ((_count shr SegmentIndexMark) == segmentIndex) (_count and IndexMark).toInt() else SegmentElementCount
        val range = _ranges.getRange(segmentIndex)

        // bit 63 of the start position marks an array-encoded segment
        return if (segmentStartPosition.getBit(63))
            RunLengthArraySegment(_buffer, segmentStartPosition.setFalse(63), range, segmentCount)
        else
            RunLengthSimpleSegment(_buffer, segmentStartPosition, range, segmentCount)
    }

    /**
     * Forgets the cached segment so the next getSegment rebuilds it from indexes.
     */
    protected open fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1L
    }

    /// <summary>
    /// Get the count of items
    /// </summary>
    override val count: Long
        get()=_count

    companion object{
        const val SegmentElementCount = 65536

        /**
         * SegmentIndexMark is the shift and IndexMark the mask that split a list index into
         * segment and position.
         */
        const val SegmentIndexMark = 16

        const val IndexMark = 0xFFFFL
    }
}
