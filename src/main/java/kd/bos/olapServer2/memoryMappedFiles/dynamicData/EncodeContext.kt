/*
 * Hands out scratch byte arrays for encoding, reusing one 258-byte buffer when it is large enough;
 * current and len record where the last bytes ended up.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.io.OutputStream

import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

/**
 * 编码上下文
 */
class EncodeContext{
    private val _defaultByteArrayCache = ByteArray(258)  //默认申请的临时数组
    private var _current = _defaultByteArrayCache
    val current:ByteArray get()= _current
    var len = 0

    fun getByteArray(): ByteArray {
        _current = _defaultByteArrayCache

        return _current
    }

    fun getByteArray(len:Int): ByteArray {
        _current = if(len <= _defaultByteArrayCache.size) _defaultByteArrayCache else ByteArray(len)
        return _current
    }

    fun createStream(minCapacity: Int): OutputStream {
        return RecycledByteArrayOutputStream(getByteArray(minCapacity)){buf, size ->
            _current = buf
            len = size
        }
    }
}
