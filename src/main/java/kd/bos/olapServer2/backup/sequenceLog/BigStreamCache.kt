/*
 * Copies an input stream into the smallest store that holds it: a per-thread array, then a pooled
 * 8 MB array, then a temp file under tempPath. copy moves the bytes already read into each next
 * tier, and the tryGet methods expose whichever store was kept. close returns the array to the
 * companion pools and deletes the file, so any in-memory stream from copy must be read before
 * close.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer

import kd.bos.olapServer2.collections.LockFreeQueue
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

internal class BigStreamCache(private val tempPath: File): Closeable {
    private var _tempFile: File? = null
    private var _inMemoryByteBuffer: ByteBuffer? = null

    fun tryGetInMemoryByteBuffer(): ByteBuffer? = this._inMemoryByteBuffer

    fun tryGetTempFile(): File? = this._tempFile

    /**
     * A 500-byte input ends in the 1024-byte array, a 5000-byte input ends in the 8 MB array, and
     * an input of at least 8 MB ends in the file.
     */
    fun copy(inputStream: InputStream): InputStream {
        val smallCache = InMemoryCache(BigStreamCache.getOrCreateByteBuffer())
        _inMemoryByteBuffer = smallCache.write(inputStream)
        if (_inMemoryByteBuffer != null) {
            return smallCache.createStream()
        }
        val bigCache = InMemoryCache(BigStreamCache.getOrCreateBigByteBuffer())
        // The first array is full at this point, so all of it moves over before more is read.
        bigCache.inMemoryStream.write(smallCache.byteArray)
        BigStreamCache.release(smallCache.byteBuffer)
        _inMemoryByteBuffer = bigCache.write(inputStream)
        if (_inMemoryByteBuffer != null) {
            return bigCache.createStream()
        }
        // Too large for memory: spill everything into a temp file
        val tempFile = File.createTempFile("KDMDD", "Cache", tempPath).also{ this._tempFile = it }
        tempFile.safeOutputStream().use {tempStream ->
            tempStream.write(bigCache.byteArray)
            BigStreamCache.release(bigCache.byteBuffer)
            _inMemoryByteBuffer = null
            inputStream.copyTo(tempStream)
        }
        return tempFile.safeInputStream()
    }

    override fun close() {
        this._inMemoryByteBuffer?.let { BigStreamCache.release(it) }
        this._tempFile?.delete()
        this._inMemoryByteBuffer = null
        this._tempFile = null
    }

    private class InMemoryCache(val byteBuffer: ByteBuffer) {
        val byteArray = byteBuffer.array()
        val inMemoryStream = RecycledByteArrayOutputStream(byteArray, null)

        // Returns the filled buffer if the whole stream fit, otherwise null
        fun write(inputStream: InputStream): ByteBuffer? {
            inMemoryStream.writeFrom(inputStream, byteArray.size - inMemoryStream.size)
            // A size equal to the array length may leave unread bytes, so only a smaller size
            // counts as complete.
            return if (inMemoryStream.size < byteArray.size) ByteBuffer.wrap(byteArray, 0, inMemoryStream.size) else null
        }
        fun createStream(): InputStream {
            return ByteArrayInputStream(byteArray, 0, inMemoryStream.size)
        }
    }

    companion object {
        private val byteBufferCache: ThreadLocal<ByteArray> = ThreadLocal()

        private val MaxReleaseByteBufferSize: Int = 16 * 1024
        private val InitByteBufferSize: Int = 1024
        fun getOrCreateByteBuffer(): ByteBuffer {
            // Clears the slot so that another caller on the same thread gets a new array instead
            // of sharing this one.
            return ByteBuffer.wrap(byteBufferCache.get()?.let { byteBufferCache.set(null) ; it } ?: ByteArray(InitByteBufferSize))
        }
        fun release(value: ByteBuffer?) {
            val old = byteBufferCache.get()
            // An array under 16 KB is kept in the thread slot only if it is larger than the one
            // already there; otherwise an array of exactly the big size goes to the queue, and any
            // other array is dropped.
            value?.limit(0)?.takeIf { it.capacity() < MaxReleaseByteBufferSize && (old == null || old.size < it.capacity()) }?.also {v -> byteBufferCache.set(v.array())}
                ?: value?.takeIf { it.capacity() == BigByteBufferSize }?.array()?.also { bigByteBufferCache.push(it) }
        }
        private val bigByteBufferCache = LockFreeQueue<ByteArray>(4, true)
        private val BigByteBufferSize = 8 * 1024 * 1024
        fun getOrCreateBigByteBuffer(): ByteBuffer {
            return ByteBuffer.wrap(bigByteBufferCache.tryPop() ?: ByteArray(BigByteBufferSize))
        }
    }
}
