/*
 * Keeps a growable list of Ints in a resource's byte buffer, one 4-byte slot per element at offset
 * index * 4. The count starts from the list metadata. After any add or set, flush writes the count
 * back and bumps the version once. When the list is full, add grows the buffer through a resize
 * strategy that subclasses can replace. The buffer is protected, so subclasses read it after it
 * has been swapped.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListInt
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.DefaultResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

open class MutableListInt(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource) : IMutableCanSetListInt, Flushable {
    protected var buffer: IByteBuffer = res.contentBuffer;
    private var _count: Long = metadata.count;
    private var _capacity: Long = buffer.capacity / entryBytes;
    private var _dirty = false;

    companion object
    {
        private const val entryBytes: Long = 4L;
    }

    override fun get(index: Long): Int {
        require(index in 0 until _count);
        return buffer.getInt(index * entryBytes);
    }

    override fun set(index: Long, value: Int) {
        require(index in 0 until _count);
        buffer.putInt(index * entryBytes, value);
        _dirty = true;
    }

    override val count: Long
        get() = _count;

    override fun add(value: Int): Long {
        val index = _count;
        // With capacity 10, the eleventh add calls resize(11), which passes 44 bytes to the
        // strategy; a negative result raises NotSupportedException.
        if(index == _capacity) {
            resize(_count + 1);
        }
        //memory cannot reset to zero
        if(value != 0) {
            buffer.putInt(index * entryBytes, value);
        }
        _count++;
        _dirty = true;

        return index;
    }

    protected open fun getResizeStrategy(): ResizeStrategy {
        return DefaultResizeStrategy;
    }

    private fun resize(newSize: Long) {
        if(newSize > _capacity) {
            val newBytesSize = getResizeStrategy().getNextCapacity(0, newSize * entryBytes);
            if(newBytesSize < 0) {
                throw Res.getNotSupportedException(Res.CommonException_11, newSize * entryBytes);
            }
            if(buffer.capacity < newBytesSize) {
                buffer = res.resize(newBytesSize);
            }
            _capacity = buffer.capacity / entryBytes;
            _dirty = true;
        }
    }

    override fun flush() {
        if(_dirty) {
            metadata.count = _count;
            metadata.version++;
            _dirty = false;
        }
    }
}
