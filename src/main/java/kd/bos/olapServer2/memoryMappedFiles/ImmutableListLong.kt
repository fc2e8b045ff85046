/*
 * A read-only list of longs stored back to back in a buffer, 8 bytes each, with the count fixed at
 * construction.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class ImmutableListLong(
    count: Long,
    buffer: IByteBuffer
) : IImmutableListLong {
    override fun get(index: Long): Long {
        require(index in 0..(count-1))
        // Shifting left by 3 multiplies by 8, so index 3 is read from byte 24.
        val pos = index shl 3
        return buffer.getLong(pos)
    }

    override val count: Long
    private val buffer: IByteBuffer
    init {
        this.count = count
        this.buffer = buffer
    }
}
