/*
 * Growable array of ints backed by a byte buffer from a dynamic resource, with element i at byte
 * offset i*4. The length is read from the metadata once. set and resize mark the array dirty, and
 * flush copies the length back to the metadata and bumps its version only when dirty, so the
 * metadata shows changes only after flush. fill writes through the buffer but does not set the
 * dirty flag.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayInt
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.DefaultResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

open class MutableArrayInt(private val metadata: IArrayMetadata, private val res: IDynamicByteBufferResource)
    : IMutableArrayInt, Flushable {
    companion object {
        const val entryBytes = 4L
    }

    private var _length = metadata.length
    private var entriesBuffer: IByteBuffer = res.contentBuffer
    private var _dirty = false
    override fun get(index: Long): Int {
        // Bounds are checked against the logical length, which may be smaller than the buffer
        // capacity.
        require(0L <= index && index < _length)
        return entriesBuffer.getInt(index * 4L)
    }

    override fun set(index: Long, value: Int) {
        require(0L <= index && index < _length)
        entriesBuffer.putInt(index * 4L, value)
        _dirty = true
    }

    override val length: Long
        get() = _length
    protected open val resizeStrategy: ResizeStrategy
        protected get() = DefaultResizeStrategy

    override fun resize(newSize: Long) {
        if (newSize > _length) {
            // Only growth is handled. The strategy turns the needed byte count into a capacity;
            // for example, newSize 10 asks for 40 bytes. A negative result means the size is not
            // supported.
            val newBytesSize = resizeStrategy.getNextCapacity(0, newSize * entryBytes)
            if (newBytesSize < 0) {
                throw (Res.getNotSupportedException(Res.CommonException_11, newSize * entryBytes))
            }
            // The buffer is replaced only when it is too small, and later accesses use the buffer
            // returned by res.resize.
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = res.resize(newBytesSize)
            }
            _length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Int) {
        // 0 and -1 have the same byte in every position (0x00 or 0xff), so they can be written
        // bytewise; any other value is stored one element at a time.
        when (value) {
            0 -> entriesBuffer.clearData()
            -1 -> entriesBuffer.fill(0L, _length * 4, 0xff.toByte())
            else -> {
                val buffer = entriesBuffer
                for (i in 0 until _length) {
                    buffer.putInt(i * 4, value)
                }
            }
        }
    }

    override fun flush() {
        if (_dirty) {
            metadata.length = _length
            metadata.version = metadata.version + 1L
            _dirty = false
        }
    }
}
