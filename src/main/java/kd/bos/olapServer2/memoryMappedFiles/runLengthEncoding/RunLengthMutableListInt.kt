/*
 * Appends non-negative ints to a run-length encoded list held in a resizable byte buffer, split
 * into segments of 65536 elements each. add moves to a new segment when the element index crosses
 * a 65536 boundary, widens the element byte size (from one up to four bytes) when a value reaches
 * the current limit, and then lets the current segment encode the value. Each segment's offset is
 * kept in indexes, with bit 63 set for array segments. That offset is written only when the list
 * leaves a segment or is flushed. flush is what persists the last segment's offset and the element
 * count into the metadata.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.IDynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.tools.Res

class RunLengthMutableListInt : RunLengthImmutableListInt, IMutableListInt, Flushable {
    /**
     * Segment offsets by segment index; the last entry may lag behind the current segment until
     * forceCurrentSegment runs.
     */
    private val indexes: IMutableCanSetListLong
    override fun clearCache()
    {
        super.clearCache()
        // The cached segment may point into a replaced buffer, so it is dropped and later rebuilt
        // from indexes by getSegment.
        _currentSegment = null
        _currentSegmentIndex = -1
    }

    /**
     * Exclusive upper bound of values the current byte size can hold; a value at or above it
     * triggers resizeIntBytes.
     */
    private var _maxValue: Int

    private var _lastRange: DynamicSizeRange
    private var _currentSegment: RunLengthSegment? = null
    private var _currentSegmentIndex: Long = -1

    constructor(indexes: IMutableCanSetListLong,
                mainMetadata: IDynamicIntMetadata,
                res: IDynamicByteBufferResource) : super(
        indexes,
        mainMetadata,
        res) {
        this.indexes = indexes

        // An empty list starts with one-byte elements; a reopened list resumes with the byte size
        // of its last range.
        if (_count == 0L) {
            _maxValue = 256
            _lastRange = DynamicSizeRange(0, Long.MAX_VALUE, 1, 0)
        }
        else {
            _lastRange = _ranges[_ranges.count - 1]
            _maxValue = when (_lastRange.elementByteSize) {
                1 -> 256
                2 -> 256 * 256
                3 -> 256 * 256 * 256
                4 -> Int.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.CommonException_4, _lastRange.elementByteSize)
            }
        }
    }

    // Appends the value and returns its index in the list.
    override fun add(value: Int): Long {
        require(value >= 0)
        val index = _count
        // Segment of the new element; e.g. index 65536 shr 16 = 1 starts the second segment.
        val currentIndex = index shr 16

        // Also taken after clearCache, when _currentSegmentIndex is -1.
        if (currentIndex != _currentSegmentIndex) {
            nextSegment()
        }
        // Runs after nextSegment so the widened range applies to the segment that receives the
        // value.
        if (value >= _maxValue) {
            resizeIntBytes(value)
        }
        val segment = _currentSegment
        // add may return a different segment object, so the cache is replaced by its result.
        _currentSegment = segment!!.add(value)
        _count++
        return index
    }
    private fun nextSegment() {
        var segment = _currentSegment

        // first segment
        if (_count == 0L) {
            resize(0L)
            segment = RunLengthArraySegment(_buffer, 0L, _lastRange, 0)
            _currentSegment = segment
            _currentSegmentIndex = 0L

            return
        }

        // Segment holding the last element; e.g. _count 65536 gives 0.
        var currentIndex = (_count - 1) shr 16
        if (segment == null) {
            segment = getSegment(currentIndex)
        }
        else {
            // Records the finished segment's offset in indexes before moving on.
            forceCurrentSegment()
        }

        // Zero means the last segment is full, e.g. 65536 and 65535 = 0; otherwise only the cached
        // segment has been restored.
        val padding = _count and 65535
        if (padding == 0L) {
            val segmentStartPosition = segment.nextSegmentOffset
            resize(segmentStartPosition)

            currentIndex += 1
            _currentSegment =
                RunLengthArraySegment(_buffer, segmentStartPosition, _lastRange, 0)

            _currentSegmentIndex = currentIndex
        }
        }

    private fun forceCurrentSegment() {
            val currentSegment = _currentSegment
            if (currentSegment != null) {
                var offset: Long = currentSegment.offset
                if (currentSegment is RunLengthArraySegment){
                    // Bit 63 of the stored offset marks an array segment.
                    offset = offset.setTrue(63)
                }
                val segmentStartPosition = _currentSegmentIndex
                val indexesCount = this.indexes.count
                // Only the next unused slot or the last slot may be written; any other position
                // means the cached segment and indexes are out of step.
                if (segmentStartPosition == indexesCount) {
                    this.indexes.add(offset)
                }
                else if (segmentStartPosition == indexesCount - 1) {
                    if (this.indexes.get(segmentStartPosition) != offset) {
                        this.indexes.set(segmentStartPosition, offset)
                    }
                }
                else {
                    throw Res.getRuntimeException(
                        Res.RunLengthMutableListIntException_1, segmentStartPosition, indexesCount, indexesCount - 1)
                }
                currentSegment.flush()
            }
        }

    private fun resize(nextSegmentOffset: Long) {
            // Room for one full segment: 65536 elements of up to four bytes.
            val oneSegmentMaxBytes: Long = 262144
            val minCapacity = nextSegmentOffset + oneSegmentMaxBytes
            if (_buffer.capacity < minCapacity)
            {
                val newSize = getNextCapacity(minCapacity)

                _buffer = res.resize(newSize)
                // The buffer object changed, so segments built on the old one are discarded.
                clearCache()
            }
        }

    // The last segment is served from the cached current segment.
    override fun getSegment(segmentIndex: Long): RunLengthSegment {
        val lastSegmentIndex = (_count - 1) shr 16
        return if (segmentIndex == lastSegmentIndex) {
            var currentSegment = _currentSegment
            if (currentSegment == null) {
                val segmentStartPosition = indexes.get(segmentIndex)
                currentSegment = buildSegment(segmentIndex, segmentStartPosition)
                _currentSegment = currentSegment
                _currentSegmentIndex = segmentIndex
            }
            currentSegment
        }
        else {
            super.getSegment(segmentIndex)
        }
    }

    private fun resizeIntBytes(value: Int) {
        val elementByteSize = when (value) {
            in 0..255 -> 1
            in 256..65535 -> 2
            in 65536..16777215 -> 3
            in 16777216..Int.MAX_VALUE -> 4
            else -> throw Res.getRuntimeException(Res.CommonException_5)
        }

        if (elementByteSize == _lastRange.elementByteSize) {
            // no need to change
            return
        }

        // The new byte size takes effect from the segment currently being written.
        val currentIndex = _count shr 16

        _ranges.addOrUpdate(currentIndex, elementByteSize)
        _lastRange = _ranges[_ranges.count - 1]

        // Each start is -1 when no range uses that byte size.
        mainMetadata.twoByteStart = getStartByByteSize(2)
        mainMetadata.threeByteStart = getStartByByteSize(3)
        mainMetadata.fourByteStart = getStartByByteSize(4)

        // The widest byte size present sets the limit.
        _maxValue = when {
            mainMetadata.fourByteStart >= 0 -> Int.MAX_VALUE
            mainMetadata.threeByteStart >= 0 -> 256 * 256 * 256
            mainMetadata.twoByteStart >= 0 -> 256 * 256
            else -> 256
        }

        // Re-encodes the values already in the current segment with the new byte size.
        _currentSegment = _currentSegment!!.clone(_lastRange)
    }

    private fun getStartByByteSize(byteSize: Int): Long {
        for (i in 0 until _ranges.count) {
            val range = _ranges[i]
            if (range.elementByteSize == byteSize) {
                return range.start
            }
        }
        return -1
    }

    override fun flush() {
        forceCurrentSegment()
        // The count is stored only after the current segment's offset has been recorded.
        mainMetadata.count = _count
        (indexes as? Flushable)?.flush()
    }

    companion object {
        /**
         * Grows in 256 KB steps, taking four steps at each size before the step quadruples, up to
         * a 16 MB step; e.g. a minimum of 2 MB is reached as four 256 KB steps plus one 1 MB step.
         */
        fun getNextCapacity(minCapacity: Long): Long {
            var expansionSize: Long = 256 * 1024
            val maxExpSize = 1024 * 1024 * 16
            var size: Long = 0
            var j = 0
            while (size < minCapacity)
            {
                // after every four steps the step grows fourfold, up to 16 MB
                if (j == 4 && expansionSize < maxExpSize)
                {
                    j = 0
                    expansionSize *= 4
                }
                j++
                size += expansionSize
                // Clamps overflow to Long.MAX_VALUE, which also ends the loop.
                if (size < 0) {
                    size = Long.MAX_VALUE
                }
            }
            return size
        }
    }
}
