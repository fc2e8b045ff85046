/*
 * Hands out resources that draw their storage from the shared pool instead of named files, so file
 * and folder queries report nothing and delete is not supported. Every item a resource borrows is
 * recorded, and close returns them all to the pool.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.collections.LockFreeStack
import kd.bos.olapServer2.common.NotSupportedException

class CachedByteBufferProvider(private val pool: ByteBufferResourcePool) : IByteBufferProvider {
    private val _borrowedItems = LockFreeStack<ResourceCacheItem>()

    override fun create(name: String, isReadonly: Boolean): IByteBufferResource {
        // The name and read-only flag are not used; the resource asks this provider for a pooled
        // item on its first mapping.
        return CachedByteBufferResource(this::getOrCreate)
    }

    private fun getOrCreate(headSize: Long): ResourceCacheItem {
        val item = pool.getOrCreate(headSize)
        _borrowedItems.push(item)
        return item
    }

    override fun createFolder(relativePath: String) {}
    override fun listFiles(relativePath: String): Array<String> {
        return arrayOf()
    }

    override fun listFolder(relativePath: String): Array<String> {
        return arrayOf()
    }

    override fun exist(name: String): Boolean {
        return false
    }

    override fun delete(name: String) {
        throw NotSupportedException()
    }

    override fun close() {
        var item = _borrowedItems.tryPop()
        while (item != null) {
            pool.release(item)
            item = _borrowedItems.tryPop()
        }
    }

}
