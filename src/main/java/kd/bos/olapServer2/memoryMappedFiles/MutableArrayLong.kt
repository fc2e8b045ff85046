/*
 * Growable array of longs backed by a byte buffer from a dynamic resource, with element i at byte
 * offset i shl 3, that is i*8. It adds volatile reads and compare-and-set to plain get and set.
 * set, a successful compareAndSet and resize mark the array dirty; flush then writes the length to
 * the metadata and increments its version. Growth capacity comes from InfiniteResizeStrategy,
 * which subclasses cannot replace.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableParallelArrayLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

class MutableArrayLong(private val metadata: IArrayMetadata, private val res: IDynamicByteBufferResource)
    : IMutableArrayLong, IMutableParallelArrayLong, Flushable {
    companion object {
        const val entryBytes = 8L
    }

    private var _length = metadata.length
    private var entriesBuffer: IByteBuffer = res.contentBuffer
    private var _dirty = false

    override fun get(index: Long): Long {
        return entriesBuffer.getLong(index shl 3)
    }

    override fun set(index: Long, value: Long) {
        require(0L <= index && index < _length)
        entriesBuffer.putLong(index shl 3, value)
        _dirty = true
    }

    override fun getVolatile(index: Long): Long {
        return entriesBuffer.getLongVolatile(index shl 3)
    }

    override fun compareAndSet(index: Long, expect: Long, value: Long): Boolean {
        require(0L <= index && index < _length)
        // The dirty flag changes only when the swap succeeds; a failed compare leaves both the
        // value and the flag untouched.
        if (entriesBuffer.compareAndSet(index shl 3, expect, value)) {
            _dirty = true
            return true
        }
        return false
    }

    override val length: Long get() = _length
    private val resizeStrategy: ResizeStrategy get() = InfiniteResizeStrategy

    override fun resize(newSize: Long) {
        if (newSize > _length) {
            // For example, newSize 5 needs 40 bytes; a negative capacity from the strategy is
            // rejected with an exception.
            val newBytesSize = resizeStrategy.getNextCapacity(0, newSize * entryBytes)
            if (newBytesSize < 0) {
                throw (Res.getNotSupportedException(Res.CommonException_11, newSize * entryBytes))
            }
            // The buffer is swapped only when its capacity is short of the new byte size.
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = res.resize(newBytesSize)
            }
            _length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Long) {
        when (value) {
            // 0L zeroes the buffer's whole capacity, while -1L sets only the first _length*8 bytes
            // to 0xff (24 bytes for length 3); any other value is written element by element.
            0L -> entriesBuffer.clearData()
            -1L -> entriesBuffer.fill(0L, _length * 8, 0xff.toByte())
            else -> {
                val buffer = entriesBuffer
                for (i in 0 until _length) {
                    buffer.putLong(i * 8, value)
                }
            }
        }
    }

    override fun flush() {
        // Nothing is written to the metadata unless something changed since the last flush.
        if (_dirty) {
            metadata.length = _length
            metadata.version = metadata.version + 1L
            _dirty = false
        }
    }
}
