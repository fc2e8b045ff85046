/*
 * Reads a list of ints packed in a buffer, where each element takes 1, 2, 3 or 4 bytes depending
 * on which index range it falls in. At construction, the element count and the range starts are
 * taken from the metadata, and the content buffer from the resource. A single get looks up the
 * range for the index to learn its byte width and position. A batchGet decodes a whole span in one
 * buffer read when one range covers it; otherwise it falls back to one get per element. The
 * scratch arrays _bytes and _batchGetCache are reused across calls.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.dataEntities.DynamicSizeRangeCollection
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.tools.Res

open class ImmutableListDynamicInt(metadata: IDynamicIntMetadata, res: IDynamicByteBufferResource) :
    IImmutableListInt {
    override fun get(index: Long): Int {
        // With a count of 0 the range is empty, so every index fails here.
        require(index in 0..(_count-1))
        val range = ranges.getRange(index)
        // The byte width comes from the range holding the index, so two neighbouring indexes can
        // have different widths.
        return when(range.elementByteSize) {
            1-> _buffer.getByte(range.getElementPosition(index)).toIntNoNegative()
            2-> _buffer.getShort(range.getElementPosition(index)).toIntNoNegative()
            // There is no 3-byte buffer primitive, so these values are assembled byte by byte.
            3-> get3Byte(range, index)
            4-> _buffer.getInt(range.getElementPosition(index))
            else-> throw Res.getRuntimeException(Res.CommonException_4)
        }
    }

    private fun get4Byte(range: DynamicSizeRange, index: Long): Int {
        val arr = _bytes

        _buffer.getByteArray(range.getElementPosition(index), arr, 0, range.elementByteSize)
        return (arr[3].toInt() and 0xFF shl 24) or (arr[2].toInt() and 0xFF shl 16) or (arr[1].toInt() and 0xFF shl 8) or (arr[0].toInt() and 0xFF)
    }
    /**
     * Combines the three bytes little-endian: bytes 0x01, 0x02, 0x03 give 0x030201.
     */
    private fun get3Byte(range: DynamicSizeRange, index: Long): Int {
        val arr = _bytes
        _buffer.getByteArray(range.getElementPosition(index), arr, 0, range.elementByteSize)
        return (arr[0].toInt() and 0xFF
                ) or (arr[1].toInt() and 0xFF shl 8) or (arr[2].toInt() and 0xFF shl 16)
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        // Requires 0 ≤ start ≤ end < count, and result must hold end - start + 1 items starting at
        // index 0.
        require(start in 0..end)
        require(end < _count)
        val range1 = ranges.getRange(start)
        val range2 = ranges.getRange(end)
       // The fast path needs both ends in the same range object and the span's bytes to fit in the
       // 256-byte cache. For example, with 3-byte elements, 85 items take 255 bytes and pass,
       // while 86 items take 258 bytes and fall back.
       if (range1 === range2 && (end - start + 1) * range1.elementByteSize <= _batchGetCache.size) {
            //同一范围
            val elementPosition = range1.getElementPosition(start)
            // This cannot overflow Int, because the check above caps the span at 256 bytes.
            val size = (end - start + 1).toIntNoNegative()
            when (range1.elementByteSize) {
                1 -> batchGet1Byte(_batchGetCache, elementPosition, size, result)
                2 -> batchGet2Byte(_batchGetCache, elementPosition, size, result)
                3 -> batchGet3Byte(_batchGetCache, elementPosition, size, result)
                4 -> batchGet4Byte(_batchGetCache, elementPosition, size, result)
                else -> throw Res.getRuntimeException(Res.CommonException_4)
            }
        } else {
            batchGetOther(start, end, result)
        }
    }
    /**
     * Masking with 0xFF reads each byte unsigned, so 0xFF becomes 255, not -1.
     */
    private fun batchGet1Byte(arr: ByteArray, elementPosition: Long, size: Int, result: IntArray) {
            _buffer.getByteArray(elementPosition, arr, 0, size)
            for (i in 0 until size)
                result[i] = arr[i].toInt() and 0xFF

    }

    /**
     * Pairs are little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    private fun batchGet2Byte(arr: ByteArray, elementPosition: Long, size: Int, result: IntArray) {
        var a = 0
        _buffer.getByteArray(elementPosition, arr, 0, size * 2)

            for (i in 0 until size) {
            result[i] = (arr[ a+1].toInt() and 0xFF shl 8) or (arr[ a].toInt() and 0xFF)
            a += 2
        }
    }

    /**
     * Triples are little-endian: bytes 0x01, 0x02, 0x03 give 0x030201.
     */
    private fun batchGet3Byte(arr: ByteArray, elementPosition: Long, size: Int, result: IntArray) {
        var a = 0
        _buffer.getByteArray(elementPosition, arr, 0, size * 3)
            for (i in 0 until size) {
                result[i] = (arr[ a+2].toInt() and 0xFF shl 16) or (arr[ a+1].toInt() and 0xFF shl 8) or (arr[ a].toInt() and 0xFF)
            a += 3
        }
    }

    /**
     * The highest byte lands in the sign bit, so values from 0x80000000 upward come out negative.
     */
    private fun batchGet4Byte(arr: ByteArray, elementPosition: Long, size: Int, result: IntArray) {
        var a = 0
        _buffer.getByteArray(elementPosition, arr, 0, size * 4);
            for (i in 0 until size) {
                result[i] = (arr[ a + 3].toInt() and 0xFF shl 24) or (arr[ a + 2].toInt() and 0xFF shl 16) or (arr[ a + 1].toInt() and 0xFF shl 8) or (arr[ a].toInt() and 0xFF)
            a += 4
        }
    }
    /**
     * Reads each index through get, so spans that cross range boundaries still decode correctly.
     */
    private fun batchGetOther(start: Long, end: Long, result: IntArray) {
        var indexOfResult = 0
       var r = start
        // The loop compares r with end before incrementing, so end is included: start 5 and end 7
        // fill result[0..2] with elements 5, 6 and 7.
        do {
            result[indexOfResult++] = get(r)
        } while (r++ != end)

    }
    override val count: Long
        get() = _count
    protected val metadata: IDynamicIntMetadata
    protected val res: IDynamicByteBufferResource
    /**
     * A protected var, so subclasses may replace the buffer that every read uses.
     */
    protected var _buffer: IByteBuffer
        set
    protected val ranges: DynamicSizeRangeCollection = DynamicSizeRangeCollection()
    /**
     * Copied from metadata once at construction; later changes to metadata.count are not seen here
     * unless a subclass updates this value.
     */
    protected var _count:Long
    protected val _bytes = ByteArray(4)
    /**
     * Its size caps how many bytes the single-read fast path in batchGet can decode.
     */
    private val _batchGetCache = ByteArray(256);

     init {
        this.metadata =metadata
        this.res = res
    _count = this.metadata.count
        // An empty list leaves ranges unbuilt; get and batchGet reject every index before
        // consulting them.
        if (_count > 0) {
            ranges.build(
                this.metadata.twoByteStart,
                this.metadata.threeByteStart,
                this.metadata.fourByteStart)
        }
        _buffer = this.res.contentBuffer
    }
}
