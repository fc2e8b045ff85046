/*
 * Stores one segment's set bits as a sorted array of unsigned 16-bit bit positions after a
 * one-byte type tag, and rebuilds them as 64-bit words. fill writes the set bits of the dirty
 * words of a 256-word bitmap, so the buffer must be sized to exactly one tag byte plus two bytes
 * per set bit. get rebuilds word i by finding where position i*64 falls, using the inherited
 * getRealIndex, then OR-ing in the positions below (i+1)*64. Words outside the
 * frontEmptyCount/validCount window always read as 0.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.util.BitSet

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class RoaringArraySegment: AbstractSortedArray, IMinBitmapSegment {

    private val buffer: IByteBuffer
    // requires arrayCount * 2L + 1 == buffer.capacity

    constructor(buffer: IByteBuffer, frontEmptyCount: Int, validCount: Int, arrayCount:Long) :  super (arrayCount)  {
        // Capacity must be 1 tag byte plus 2 bytes per position, e.g. 10 positions need 21 bytes.
        if (!(arrayCount * 2 + 1 == buffer.capacity)) {
            throw IllegalArgumentException("Failed requirement.")
        } else {
            this.buffer = buffer
            this.frontEmptyCount = frontEmptyCount
            this.validCount = validCount
        }
    }

    /**
     * Derives arrayCount from capacity, e.g. 21 bytes gives 10 positions.
     */
    constructor(buffer: IByteBuffer, frontEmptyCount: Int, validCount: Int) : this(buffer, frontEmptyCount, validCount, (buffer.capacity - 1) / 2)

    private val frontEmptyCount: Int
    private val validCount: Int
    override fun fill(values: LongArray, dirtyFlags: BitSet) {
        // requires values.size == 256
        if (!(values.size == 256)) {
            throw IllegalArgumentException("Failed requirement.")
        } else {
            this.buffer.putByte(0, MinSegmentType.RoaringArray.value)
            var offset = 1L
            var index: Int = dirtyFlags.nextSetBit(0)

            while (true) {
                while (index >= 0) {
                    var bitSet = values[index]
                    var realBitIndex = 0

                    // Each set bit b of word index becomes position index*64+b; e.g. word 2 with
                    // bits 0 and 5 writes 128 and 133.
                    while (bitSet != 0L) {
                        val numberOfTrailingZero = bitSet.countTrailingZeroBits()
                        val realIndex = index shl 6
                        val bitIndex = realIndex + realBitIndex + numberOfTrailingZero
                        this.buffer.putShort(offset, bitIndex.toShort())
                        offset += 2
                        // Two separate shifts are needed: if the trailing-zero count is 63, a
                        // single shift by 64 would shift by nothing on the JVM and loop forever.
                        bitSet = bitSet ushr numberOfTrailingZero ushr 1
                        realBitIndex += numberOfTrailingZero + 1
                    }

                    index = dirtyFlags.nextSetBit(index + 1)
                }

                // Succeeds only if the bytes written exactly fill the buffer, so the count of set
                // bits must equal arrayCount.
                if (offset == this.buffer.capacity) {
                    return
                }

                throw java.lang.IllegalArgumentException("Failed requirement.")
            }
        }
    }

    override fun getIndex(i: Long): Long {
        return this.buffer.getShort(1L + i * 2).toLongNoNegative()
    }

    override val binarySearchThreshold: Long get() {
        return 32L
    }

    override fun get(index: Long): Long {
        if (index >= this.frontEmptyCount && this.frontEmptyCount + this.validCount > index) {
            val start: Long = index shl 6
            val end: Long = start + 64
            var realIndex = this.getRealIndex(start)
            if (realIndex < 0) {
                // A negative result is turned into a start position by -r-1.
                realIndex = -realIndex - 1
            }

            var bitmap = 0L

            // Positions at or beyond end are skipped; e.g. for index 2, positions 128..191 become
            // bits 0..63.
            for(l in realIndex until this.count) {
                val bitIndex = this.getIndex(l)
                if (bitIndex < end) {
                    bitmap = bitmap.or(1L shl (bitIndex - start).toIntNoNegative())
                }
            }

            return bitmap
        } else {
            return 0L
        }
    }
}
