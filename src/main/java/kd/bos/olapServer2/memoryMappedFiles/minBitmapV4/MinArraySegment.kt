/*
 * Stores a sparse 256-position segment as a type byte followed by 9-byte records. Each record is a
 * one-byte position and an 8-byte value, in ascending position order, and lookups search the
 * positions.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinArraySegment(private val buffer: IByteBuffer,private val frontEmptyCount :Int, private val validCount:Int,  arrayCount:Long) : AbstractSortedArray(arrayCount), IMinBitmapSegment {

    override val binarySearchThreshold :Long
        get() = 7

    constructor(buffer: IByteBuffer,frontEmptyCount :Int, validCount:Int)
            : this(buffer, frontEmptyCount, validCount, (buffer.capacity - 1) / 9)

    init {
        // The buffer must hold exactly the type byte plus a whole number of records.
        require(arrayCount * 9 + 1 == buffer.capacity);
    }


    override fun fill(values:LongArray, dirtyFlags: BitSet) {
        require(values.size ==256);

        buffer.putByte(0, MinSegmentType.MinArray.value)
        var offset : Long = 1
        //=================存入有效值序列================
        var index = dirtyFlags.nextSetBit(0)
        while (index >= 0) {
            buffer.putByte(offset, index.toByte())
            buffer.putLong(offset+1, values[index])

            offset += 9

            index = dirtyFlags.nextSetBit(index + 1)
        }

        // This holds only when the buffer was sized for exactly the number of set dirty bits.
        require(offset == buffer.capacity);
    }

    override fun getIndex(i: Long) = buffer.getByte(i * 9 + 1).toLongNoNegative()

    private fun getValue(index: Long) = buffer.getLong(index * 9 + 2)

    override operator fun get( index:Long ): Long {
        // Positions outside the window, or with no record, read as 0. With dirty bits {3, 200} the
        // buffer is 19 bytes, and get(200) finds record 1 and reads its value at byte 11.
        if (index >= frontEmptyCount && frontEmptyCount+validCount> index) {
            val realIndex = getRealIndex(index);
            return if(realIndex >=0) getValue(realIndex) else  0
        }
        else {
            return 0
        }
    }
}
