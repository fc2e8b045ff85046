/*
 * Stores a short list of Ints in an IByteBuffer. One byte at start holds the length, and the
 * values follow as 4-byte Ints. The list is capped at 255 entries, and the length lives only in
 * the buffer, so it is read again on each call.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class ByteBufferList(private val buffer: IByteBuffer, private val start: Long) {
    /**
     * The setter rejects any value outside 0..255 rather than truncating it to a byte.
     */
    private var storedCount: Int get() = buffer.getByte(start).toIntNoNegative()
    set(value) {
        require(value and 0xFF == value)
        buffer.putByte(start, value.toByte())
    }
    val count get() = storedCount
    operator fun get(index: Int): Int{
        require(index in 0 until storedCount)
        // Element i is at start + 1 + 4*i, so index 2 is at start + 9.
        return buffer.getInt(start + 1 + 4 * index)
    }

    fun add(value: Int){
        val length = storedCount
        // The one-byte length caps the list at 255 entries, and the value is written before the
        // length grows.
        require(length < 255)
        buffer.putInt(start + 1 + 4 * length, value)
        storedCount = length + 1
    }

    fun clear(){
        // Only the length is reset. The old values stay in the buffer, but get can no longer reach
        // them.
        storedCount = 0
    }
}
