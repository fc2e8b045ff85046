/*
 * Reads one Int column out of row-major segments in which each row stores dimensionCount Ints. get
 * finds the row's segment, asks segmentIndexes where that segment is stored, loads its buffer from
 * the container and reads the Int at the row's byte offset plus the column's byte offset. The most
 * recently used segment buffer is cached, so sequential reads within one segment reach the
 * container only once.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.AbstractSegment.Companion.getSegmentIndex
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.AbstractSegment.Companion.getSegmentRowIndex
import kd.bos.olapServer2.tools.Res

/**
 * 未压缩的维度键（每行dimensionCount个Int，按段存放）中第position个维度的列
 */
class ImmutableStandardListInt(
    private val segmentIndexes: IImmutableListLong,
    private val container: IImmutableSegmentContainer,
    position: Int,
    dimensionCount: Int,
    override val count: Long
) : IImmutableListInt {
    /**
     * Byte length of one row: four bytes for each dimension.
     */
    private val _rowSize: Long = dimensionCount * 4L
    /**
     * Byte offset of this column inside a row.
     */
    private val _columnOffset: Long = position * 4L
    private var _lastSegmentIndex: Long = -1L
    /**
     * Cache of the last segment's buffer, keyed by _lastSegmentIndex; the null check in get also
     * covers the first call, when the index is still -1.
     */
    private var _lastSegmentBuffer: IByteBuffer? = null

    init {
        require(position in 0 until dimensionCount)
    }

    override fun get(index: Long): Int {
        if (index < 0 || index >= count) {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, count)
        }
        val segmentIndex = getSegmentIndex(index)
        var buffer = _lastSegmentBuffer
        if (buffer == null || segmentIndex != _lastSegmentIndex) {
            // segmentIndexes turns the logical segment index into the value the container uses to
            // locate that segment's buffer.
            buffer = container.getBuffer(segmentIndexes[segmentIndex])
            _lastSegmentBuffer = buffer
            _lastSegmentIndex = segmentIndex
        }
        // Example: with 3 dimensions and position 1, index 70000 is row 4464 of segment 1, so the
        // read is at 4464 * 12 + 4 = 53572.
        return buffer.getInt(getSegmentRowIndex(index) * _rowSize + _columnOffset)
    }
}
