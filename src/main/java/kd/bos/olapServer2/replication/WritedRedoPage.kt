/*
 * Builds one redo page in a buffer. reset writes a 22-byte header: the LSN, a version byte, a zero
 * byte, and zeroed time, checksum and length fields. merge then appends encoded records while they
 * fit, and flush stamps the header before handing the page to a sync callback. tryLatch and
 * unlatch form a non-blocking flag, so only one caller holds the page at a time.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

internal class WritedRedoPage : RedoPage(){

    companion object {
        const val redoVersion = 1.toByte()
    }

    private val isCanWrite = AtomicBoolean(true)

    internal fun tryLatch() = isCanWrite.compareAndSet(true, false)

    internal fun unlatch() = isCanWrite.set(true)

    internal fun merge(src: ByteBuffer): Boolean {
        // src is still in write mode, so its position is the byte count to copy.
        if (buffer.remaining() < src.position()) {
            return false
        }
        src.flip()
        buffer.put(src)
        return true
    }

    internal fun flush(sync: (RedoPage) -> Unit) {
        // header: time at 10, crc at 18, data length at 20
        buffer.putLong(10, System.currentTimeMillis())
        val crc: Short = 0
        buffer.putShort(18, crc)

        val len = buffer.position().toShort()
        buffer.putShort(20, len)
        // The position is moved to capacity so the whole page counts as written, because the
        // writer treats position as the data size.
        buffer.position(buffer.capacity())

        sync(this)
    }

    internal fun reset(pageLSN: Long) {
        buffer.clear()
        buffer.putLong(pageLSN)
        buffer.put(redoVersion)
        buffer.put(0)
        buffer.putLong(0)
        buffer.putShort(0)
        buffer.putShort(0)
    }
}
