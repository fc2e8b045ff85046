/*
 * Guards a UUID-keyed metadata map with a fair read/write lock: lookups run under the read lock,
 * and a miss falls back to adding under the write lock and flushing.
 */
package kd.bos.olapServer2.storages

import java.io.Flushable
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.uuidDictionary.MutableMapUUID

/**
 * 带读写锁的元数据映射
 */
internal class MetadataDataEntryMap(private val map: MutableMapUUID) : Flushable {
    private val _lock = ReentrantReadWriteLock(true)


    /**
     * 尝试获取指定键的元数据
     */
    fun tryGetMetadata(id: UUID): Pair<IListMetadata, IOffsetMetadata>? {
        val lock = _lock.readLock()
        lock.withLock {
            return map.tryGetMetadata(id)
        }
    }

    /**
     * 获取或添加元数据
     * @param id 键
     */
    fun getOrAddMetadata(id: UUID): Pair<IListMetadata, IOffsetMetadata> {
        // The read lock is released before the write lock is taken, since ReentrantReadWriteLock
        // cannot upgrade a read lock, so another thread may add the same id in between.
        return tryGetMetadata(id) ?: _lock.write {  map.getOrAddMetadata(id).also { flush() } }
    }

    override fun flush() {
        map.flush()
    }
}
