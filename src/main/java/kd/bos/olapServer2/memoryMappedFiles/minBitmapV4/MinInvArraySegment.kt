/*
 * Stores one 256-position segment as sorted records of in-segment position and inverted value,
 * omitting every position whose value is -1. The buffer starts with a type byte followed by 9-byte
 * records: one byte for the position, then the 8-byte inverted long. fill writes the records and
 * get reads them back through the sorted-array lookup of AbstractSortedArray.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinInvArraySegment private constructor(
    private val buffer: IByteBuffer,
    private val frontEmptyCount: Int,
    private val validCount: Int,
    arrayCount: Long,
) : AbstractSortedArray(arrayCount), IMinBitmapSegment {

    init {
        // The capacity must be exactly one type byte plus nine bytes per record, e.g. 2 records
        // need 19 bytes.
        require(arrayCount * (1 /*byte*/ + 8 /*long*/) + 1 /*type*/ == buffer.capacity)
    }

    constructor(buffer: IByteBuffer, frontEmptyCount: Int, validCount: Int) : this(
        buffer,
        frontEmptyCount,
        validCount,
        (buffer.capacity - 1) / (1 /*byte*/ + 8 /*long*/)
    )

    override val binarySearchThreshold: Long get() {
        return 7L
    }

    override fun getIndex(i: Long): Long {
        return buffer.getByte(1 + i * (1 /*byte*/ + 8 /*long*/))
            .toLongNoNegative() // byte -> unsigned
    }

    private fun getValue(i: Long): Long {
        return buffer.getLong(1 + 1 + i * (1 /*byte*/ + 8 /*long*/))
    }

    override operator fun get(index: Long): Long {
        // Positions outside the valid range read as 0.
        if (index < frontEmptyCount || frontEmptyCount + validCount <= index) {
            return 0L
        }
        val realIndex = getRealIndex(index)
        // A position in range without a record was a -1 that fill skipped, so it reads back as -1.
        return if (realIndex < 0) -1L else getValue(realIndex).inv() //取反
    }

    override fun fill(values: LongArray, dirtyFlags: BitSet) {
        require(values.size == MinIndexScanner.segmentLength)
        var offset: Long = 0
        buffer.putByte(offset++, MinSegmentType.MinInvArray.value)

        var i = frontEmptyCount
        val end = (frontEmptyCount + validCount)
        while (i < end) {
            val value = values[i]
            if (value != -1L) { //value==-1不需要写入，1值不需要输出位图
                // Positions up to 255 go into a signed byte; getIndex reads them back as unsigned.
                buffer.putByte(offset, i.toByte()) // index within the segment
                buffer.putLong(offset + 1, value.inv()) //只存储0、+1的位置，0值不输出，取反，0找到->没有，1的找到->输出三态位
                offset += 1 + 8
            }
            i++
        }
        // The buffer must have been sized to exactly the number of non -1 values written.
        require(offset == buffer.capacity)
    }
}
