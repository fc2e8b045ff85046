/*
 * Keeps a growable list of Long values in a byte buffer taken from a resource, one 8-byte slot per
 * element at offset index * 8. The element count starts from the list metadata. After a change,
 * only flush writes the count back and bumps the version. Capacity is always derived from the size
 * of the buffer currently held. Adding past capacity asks the resource for a larger buffer and
 * replaces the held one.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy

class MutableCanSetListLong(private val metadata: IListMetadata, private val res: IDynamicByteBufferResource) : IMutableCanSetListLong, Flushable {
    private var buffer: IByteBuffer = res.contentBuffer;
    private var _count: Long = metadata.count;
    /**
     * Counts whole slots only, so a 100-byte buffer gives 12.
     */
    private var _capacity: Long = buffer.capacity / entryBytes;
    private var _dirty = false;

    companion object
    {
        internal const val entryBytes: Long = 8L;
    }

    override fun get(index: Long): Long {
        require(index in 0 until _count);
        val pos = index * entryBytes;
        return buffer.getLong(pos);
    }

    override fun set(index: Long, value: Long) {
        require(index in 0 until _count);
        val pos = index * entryBytes;
        buffer.putLong(pos, value);
        _dirty = true;
    }

    override val count: Long
        get() = _count;

    override fun add(value: Long): Long {
        val index = _count;
        // Growth happens only when the list is exactly full: with capacity 4, the fifth add calls
        // resize(5), which passes 40 bytes to the resize strategy.
        if(index == _capacity) {
            resize(_count + 1);
        }
        val pos = index * entryBytes;
        //memory cannot reset to zero
        if(value != 0L) {
            buffer.putLong(pos, value);
        }
        _count++;
        _dirty = true;

        return index;
    }

    private fun getResizeStrategy(): ResizeStrategy {
        return InfiniteResizeStrategy;
    }

    private fun resize(newSize: Long) {
        if(newSize > _capacity) {
            val newBytesSize = getResizeStrategy().getNextCapacity(0, newSize * entryBytes);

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
