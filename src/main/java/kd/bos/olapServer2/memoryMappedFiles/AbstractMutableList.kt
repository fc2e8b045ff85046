/*
 * Growable list of fixed-width elements in a byte buffer from a dynamic resource, where element i
 * starts at byte i*entryBytes. The count is loaded from metadata once and kept locally. add and
 * set mark the list dirty, and only flush writes the count back and bumps the version. Subclasses
 * supply the entry width and the read, update and add encodings.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

/**
 * 内存映射的列表基类（可扩容）
 */
abstract class AbstractMutableList<E>(
    protected val metadata: IListMetadata,
    protected val res: IDynamicByteBufferResource
) : IMutableCanSetList<E>, Flushable {

    // 当前元素个数
    private var _count: Long = metadata.count
    // 当前容量
    private var _capacity: Long = -1

    // 当前内容缓冲区
    protected var buffer: IByteBuffer = res.contentBuffer

    /**
     * Stride in bytes; it must be positive and fixed, since offsets multiply by it and capacity
     * divides by it.
     */
    protected abstract val entryBytes: Long

    override fun get(index: Long): E {
        // With 16-byte entries, index 3 reads from byte 48.
        val pos = index * entryBytes
        return readValue(pos)
    }

    /**
     * 从指定位置读取值
     */
    protected abstract fun readValue(pos: Long): E

    override fun set(index: Long, value: E) {
        // set can only overwrite existing elements; appending must go through add.
        require(index in 0 until _count)
        val pos = index * entryBytes
        updateValue(pos, value)
        _dirty = true
    }

    /**
     * 更新指定位置的值
     */
    protected abstract fun updateValue(pos: Long, value: E)

    /**
     * 添加一个值
     */
    protected abstract fun addValue(pos: Long, value: E)

    /**
     * 当前元素个数
     */
    override val count: Long get() = _count

    override fun add(value: E): Long {
        val index = _count
        // Growth is requested only when count reaches capacity, asking for room for exactly
        // index+1 entries; the strategy picks the real size.
        if (index == capacity) {
            // 扩容
            resize(index + 1)
        }

        // 写入数据
        val pos = index * entryBytes
        addValue(pos, value)
        _count += 1
        _dirty = true
        return index
    }

    /**
     * 当前容量
     */
    private val capacity: Long
        get() {
            // Capacity is computed lazily and cached, with -1 marking it stale after a resize; a
            // 100-byte buffer with 16-byte entries gives 6.
            if (_capacity < 0) {
                _capacity = buffer.capacity / entryBytes
            }
            return _capacity
        }

    /**
     * 扩容策略
     */
    protected open val resizeStrategy: ResizeStrategy
        get() = InfiniteResizeStrategy

    /**
     * 扩容
     */
    private fun resize(newCapacity: Long) {
        if (capacity < newCapacity) {
            // 计算扩容后的容量
            val newBytesSize = resizeStrategy.getNextCapacity(0, newCapacity * entryBytes)
            // A negative size from the strategy means it cannot grow that far.
            if (newBytesSize < 0) {
                throw Res.getNotSupportedException(Res.CommonException_11, newCapacity * entryBytes)
            }
            // The buffer reference is replaced, so subclasses must always go through buffer rather
            // than keep an earlier reference.
            buffer = res.resize(newBytesSize)
            _capacity = -1
        }
    }

    // 是否有更新
    private var _dirty: Boolean = false
    val dirty: Boolean get() = _dirty

    override fun flush() {
        // Flushing with no changes leaves the version alone; after any number of changes the
        // version rises by exactly 1.
        if (_dirty) {
            // 更新元数据的元素个数和版本号
            metadata.count = _count
            metadata.version = metadata.version + 1
            _dirty = false
        }
    }
}
