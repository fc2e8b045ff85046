/*
 * Lays out hash-chain entries so that each begins with a 16-byte prefix: the hashcode long at
 * offset 0 and the next-entry index long at offset 8. Any remaining bytes are decoded by
 * subclasses in readCore. The index-based accessors use the same offsets, so chains can be walked
 * and relinked without decoding a whole entry.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * 内存映射的列表（使用拉链法作为hash的底层容器）基类（可扩容）
 */
abstract class AbstractMutableListEntry<TEntry : HashMapEntry>(
    metadata: IListMetadata,
    res: IDynamicByteBufferResource
) : AbstractMutableList<TEntry>(metadata, res), IMutableListHashMapEntry<TEntry> {

    // region IMutableListHashMapEntry实现

    override fun getEntryHashcode(index: Long): Long {
        // With 24-byte entries, entry 2 has its hashcode at byte 48 and its next index at byte 56.
        return buffer.getLong(index * entryBytes)
    }

    override fun getEntryNext(index: Long): Long {
        return buffer.getLong(index * entryBytes + Long.SIZE_BYTES)
    }

    override fun setEntryNext(index: Long, next: Long) {
        buffer.putLong(index * entryBytes + Long.SIZE_BYTES, next)
    }

    // endregion

    /**
     * 将指定位置的信息读取为元素
     * @param hashcode 哈希值
     * @param next 下一个元素
     */
    protected abstract fun readCore(pos: Long, hashcode: Long, next: Long): TEntry

    override fun readValue(pos: Long): TEntry {
        return readCore(pos, buffer.getLong(pos), buffer.getLong(pos + Long.SIZE_BYTES))
    }

    /**
     * Only the two prefix longs are written here, so entryBytes must be at least 16.
     */
    override fun updateValue(pos: Long, value: TEntry) {
        // 更新哈希值
        buffer.putLong(pos, value.hashCode)
        // 更新下一个元素
        buffer.putLong(pos + Long.SIZE_BYTES, value.next)
    }

    override fun addValue(pos: Long, value: TEntry) {
        // 添加哈希值
        buffer.putLong(pos, value.hashCode)
        // 添加下一个元素
        buffer.putLong(pos + Long.SIZE_BYTES, value.next)
    }

}
