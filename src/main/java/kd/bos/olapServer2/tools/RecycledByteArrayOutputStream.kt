/*
 * Provides a growable in-memory OutputStream over a caller-supplied byte array, plus helpers that
 * render JSON, UTF-8 text or any writer output into a reused array and return it wrapped as a
 * ByteBuffer. ensureCapacity and grow double the array as needed, so array may refer to a new,
 * larger array after writes, while size counts the valid bytes. The file-level suppression covers
 * the JDK-internal StreamEncoder.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer2.tools

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kd.bos.olapServer2.common.readByteArray
import sun.nio.cs.StreamEncoder

class RecycledByteArrayOutputStream(
    private var buf: ByteArray,
    private val onFlush:((ByteArray, Int)-> Unit)?
) : OutputStream() {
    companion object {
        internal fun writeJson(cache: ByteBuffer?, value:Any): ByteBuffer {
            // A cache larger than 16 KB is not reused and a new 4 KB array is taken instead; a
            // smaller cache must be array-backed and is overwritten from index 0.
            val bytes = if(cache == null || cache.capacity() > 16 * 1024)
                ByteArray(4 * 1024)
            else cache.array()
            val bos = RecycledByteArrayOutputStream(bytes, null)
            JsonHelper.mapper.writeValue(bos, value)
            bos.flush()
            // Wraps bos.array rather than bytes because growth may have replaced the array; the
            // limit equals the bytes written.
            return ByteBuffer.wrap(bos.array, 0, bos.size)
        }

        internal fun writeString(cache: ByteBuffer?, value: String): ByteBuffer {
            val bytes = if(cache == null || cache.capacity() > 16 * 1024)
                ByteArray(4 * 1024)
            else cache.array()
            val bos = RecycledByteArrayOutputStream(bytes, null)
            // The encoder uses bos as its lock and buffers chars, so e.flush() is needed before
            // size includes the encoded text.
            val e = StreamEncoder.forOutputStreamWriter(bos, bos, Charsets.UTF_8)
            e.write(value)
            e.flush()
            bos.flush()
            return ByteBuffer.wrap(bos.array, 0, bos.size)
        }

        internal fun writeTo(cache: ByteBuffer?, write: (OutputStream) -> Unit): ByteBuffer {
            val bytes = if(cache == null || cache.capacity() > 16 * 1024)
                ByteArray(4 * 1024)
            else cache.array()
            val bos = RecycledByteArrayOutputStream(bytes, null)
            write(bos)
            bos.flush()
            return ByteBuffer.wrap(bos.array, 0, bos.size)
        }

        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8
        private fun hugeCapacity(minCapacity: Int): Int {
            // A negative minCapacity can only come from _size + len overflowing Int.
            if (minCapacity < 0)    //offset量或length量不能小于0
                throw OutOfMemoryError()
            return if (minCapacity > MAX_ARRAY_SIZE)
                Int.MAX_VALUE
            else
                MAX_ARRAY_SIZE
        }
    }

    private var _size: Int = 0

    private fun ensureCapacity(minCapacity: Int){
        if (minCapacity - buf.size  > 0){
            grow(minCapacity)
        }
    }

    private fun grow(minCapacity: Int) {
        //在分配的内存不明确时，可以扩充内存的2倍大小
        val oldCapacity = buf.size
        var newCapacity = oldCapacity shl 1
        // Example: with capacity 4096, a minCapacity of 5000 doubles to 8192, while 10000 exceeds
        // 8192 and is used as is.
        if (newCapacity - minCapacity < 0)
            newCapacity = minCapacity
        if (newCapacity - MAX_ARRAY_SIZE > 0)
            newCapacity = hugeCapacity(minCapacity)
        this.buf = buf.copyOf(newCapacity)
    }

    override fun write(b: Int) {
        //当前操作需要在最后插入一个byte，因此size必须小于capacity
        ensureCapacity(_size + 1)
        buf[_size] = b.toByte()
        ++_size
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (off < 0 || off > b.size || len < 0 ||
            off + len - b.size > 0)
            throw IndexOutOfBoundsException()
        //当前操作需要插入len个byte，因此size + len必须小于capacity
        ensureCapacity(_size + len)
        System.arraycopy(b, off, buf, _size, len)
        _size += len
    }

    /**
     * read输入流到内部缓冲区
     * */
    fun writeFrom(inputStream: InputStream, len: Int) {
        if (len < 0)
            throw IndexOutOfBoundsException()
        if (len <= 0)
            return
        //当前操作最多插入len个byte，因此size + len不能超过capacity
        ensureCapacity(_size + len)
        val readSize = inputStream.readByteArray(buf, _size, len)
        if(readSize > 0) {
            _size += readSize
        }
    }

    override fun flush() {
        // Passes the current array and byte count to the callback without resetting size; with a
        // null callback, as in the companion helpers, nothing happens.
        onFlush?.invoke(buf, _size)
    }

    val array: ByteArray
        get() = buf
    val size: Int
        get() = _size
}
