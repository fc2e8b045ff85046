/*
 * Presents a resizable array of longs stored as 4-byte ints in a dynamic byte buffer, so only
 * values in the int range are accepted. Length and a version counter live in the metadata. Set and
 * resize mark the array dirty, and flush then writes the length and bumps the version once.
 */
package kd.bos.olapServer2.memoryMappedFiles.rowIndex4Ints

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.IArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

class MutableArrayLong4Int(private val metadata: IArrayMetadata, private val res: IDynamicByteBufferResource) :
    IMutableArrayLong, Flushable {
    private var entriesBuffer: IByteBuffer = res.contentBuffer
    private var _length: Long = metadata.length
    private var _dirty: Boolean = false

    /**
     * Entry i sits at byte 4i (index shl 2); unlike set, there is no bounds check here.
     */
    override operator fun get(index: Long): Long = entriesBuffer.getInt(index shl 2).toLong()

    override operator fun set(index: Long, value: Long) {
        require(index >= 0L && index < _length)
        require(value in -0x8000_0000..0x7FFF_FFFF)
        entriesBuffer.putInt(index shl 2, value.toInt())
        _dirty = true
    }

    override val length: Long
        get() = _length

    private val resizeStrategy: ResizeStrategy
        get() = InfiniteResizeStrategy

    override fun resize(newSize: Long) {
        // Length is capped at Int.MAX_VALUE entries; a request that does not grow the array
        // changes nothing.
        require(newSize >= 0L && newSize <= 0x7FFF_FFFFL)
        if (newSize > _length) {
            // The resize strategy gives the byte capacity for newSize*4 bytes; a negative result
            // is reported as unsupported.
            val newBytesSize: Long = resizeStrategy.getNextCapacity(0L, newSize * 4L)
            if (newBytesSize < 0L)
                throw Res.getNotSupportedException(Res.CommonException_11, newSize * 4L)
            // The buffer is reallocated only when it is too small, so capacity may exceed 4 times
            // the length.
            if (entriesBuffer.capacity < newBytesSize)
                entriesBuffer = res.resize(newBytesSize)
            _length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Long) {
        require(value in -0x8000_0000..0x7FFF_FFFF)
        // 0 and -1 have uniform byte patterns (all 0x00 and all 0xFF bytes), so they are filled
        // bytewise; any other value is written one int at a time over the current length.
        if (value == 0L)
            entriesBuffer.clearData()
        else if (value == -1L)
            entriesBuffer.fill(0L, _length * 4L, (-1).toByte())
        else {
            val buffer = entriesBuffer
            for (i in 0 until _length)
                buffer.putInt(i shl 2, value.toInt())
        }
    }

    override fun flush() {
        if (_dirty) {
            metadata.length = _length
            // The version rises by 1 for each flush that follows a change; for example, two sets
            // followed by one flush add 1.
            metadata.version = metadata.version + 1L
            _dirty = false
        }
    }

    companion object {
        const val entryBytes: Long = 4L
    }
}
