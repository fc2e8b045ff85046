/*
 * Holds the scratch bytes handed between a reader and its caller: current and len describe the
 * latest result. Requests of up to 252 bytes reuse one buffer, and larger ones get a new array.
 * The createStream callback records the stream's final buffer and size.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.OutputStream

import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

class EncodeContext {
    /**
     * This size covers every value that ImmutableHeapByteContainer reads in one piece (len up to
     * 252).
     */
    private val _defaultByteArrayCache = ByteArray(252)

    var current = _defaultByteArrayCache
        private set
    var len: Int = 0

    fun getByteArray() : ByteArray {
        current = _defaultByteArrayCache
        return current
    }
    fun getByteArray(len: Int) : ByteArray {
        current = if (len <= _defaultByteArrayCache.size) _defaultByteArrayCache else ByteArray(len)
        return current
    }

    fun createStream(minCapacity: Int): OutputStream {
        return RecycledByteArrayOutputStream(getByteArray(minCapacity)) { buf, size ->
            current = buf
            this.len = size
        }
    }


}
