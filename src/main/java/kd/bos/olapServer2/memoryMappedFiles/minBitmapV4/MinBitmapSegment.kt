/*
 * Stores a segment densely: a type byte, then one 8-byte value for each position in the window
 * that starts at frontEmptyCount and spans validCount positions. Positions outside that window
 * read as 0.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class MinBitmapSegment(private val buffer: IByteBuffer,private val frontEmptyCount :Int, private val validCount:Int) : IMinBitmapSegment {

    init {
        require(buffer.capacity == validCount * Long.SIZE_BYTES + 1L)
    }

    override fun fill(values:LongArray, dirtyFlags: BitSet) {
        require(values.size ==256);

        buffer.putByte(0, MinSegmentType.MinBitmap.value)
        buffer.putLongArray(1, values,frontEmptyCount, validCount)
    }


    override operator fun get( index:Long ): Long {
        require(0 <= index && index <= 255);

        val realIndex = index - frontEmptyCount

        // With frontEmptyCount 10 and validCount 5, get(12) reads at byte 17 and get(9) returns 0.
        return if (realIndex in 0 until validCount) buffer.getLong(realIndex * Long.SIZE_BYTES + 1) else  0
    }
}
