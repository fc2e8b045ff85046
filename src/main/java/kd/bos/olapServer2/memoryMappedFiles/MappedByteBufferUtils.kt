/*
 * Zeroes byte buffers in whole or in part, and releases mapped buffers. Direct buffers are zeroed
 * with one native setMemory call at the address obtained through ByteBufferHelper. Heap buffers
 * are filled by repeatedly putting a shared 128-byte zero array, then the leftover bytes.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer2.memoryMappedFiles

import java.nio.ByteBuffer
import java.nio.MappedByteBuffer

private val ZeroDataSize = 128
private val ZeroData = ByteArray(ZeroDataSize)

// Releases the mapped memory right away through the buffer's cleaner.
fun MappedByteBuffer.close() {
    (this as sun.nio.ch.DirectBuffer).cleaner()?.clean()
}


fun ByteBuffer.clearData() {
    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(javaClass)) {
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        ByteBufferHelper.unsafeValue.setMemory(address, capacity().toLong(), 0)
    } else {
        val len = this.capacity()
        // clear resets position to 0 and limit to capacity, so the puts cover the whole buffer;
        // capacity 300 gives two 128-byte puts and a 44-byte remainder.
        this.clear()
        val stepCount = len / ZeroDataSize
        for (i in 0 until stepCount) {
            this.put(ZeroData)
        }
        this.put(ZeroData, 0, len % ZeroDataSize)
    }
}

fun ByteBuffer.clearData(start: Int, end: Int) {
    // The range is half-open and must be non-empty and within capacity.
    require(0 <= start && start < end)
    require(start <= end && end <= this.capacity())
    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(javaClass)) {
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        // Zeroing starts start bytes past the buffer's base address and runs for end - start
        // bytes.
        ByteBufferHelper.unsafeValue.setMemory(address + start, (end - start).toLong(), 0)
    } else {
        this.position(start)
        val len = end - start
        val stepCount = len / ZeroDataSize
        for (i in 0 until stepCount) {
            this.put(ZeroData)
        }
        this.put(ZeroData, 0, len % ZeroDataSize)
    }
}
