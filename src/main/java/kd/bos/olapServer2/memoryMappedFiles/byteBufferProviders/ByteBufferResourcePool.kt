/*
 * Pools reusable memory-mapped items in lock-free stacks keyed by head size, so only an item
 * released with the same head size is handed out again. getOrCreate pops a matching item or builds
 * a new one, release resets and pushes it back or deletes it, gc trims idle items above a minimum
 * count, and close deletes everything along with the temp folder.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer2.collections.LockFreeStack
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor

            class ByteBufferResourcePool(val tempFolder: String) {
    /// <summary>
    /// 使用资源池MappedMemory的key是头部大小，仅头部大小相同的才可以复用
    /// </summary>
    private val _cachedResourcesMap: ConcurrentHashMap<Long, LockFreeStack<ResourceCacheItem>> = ConcurrentHashMap()

    /**
     * On a cache miss the caller gets a fresh item whose head size is not yet set; it joins the
     * stack for its head size only when it is released.
     */
    fun getOrCreate(headSize: Long): ResourceCacheItem {
        val item = tryGet(headSize)
        return item ?: this.create()
    }

    private fun tryGet(headSize: Long): ResourceCacheItem? {
        val stack = _cachedResourcesMap[headSize]
        return stack?.tryPop()
    }

    private fun create(): ResourceCacheItem {
        return ResourceCacheItem(MappedMemory())
    }

    fun release(item: ResourceCacheItem?) {
        if (item != null) {
            // Items with content of 4096*2048 = 8,388,608 bytes or more are never pooled.
            if (item.contentBufferSize >= MaxBytesCount) {
                item.closeAndDelete()
            } else if (!tryRelease(item)) {
                item.closeAndDelete()
            }
        }
    }

    private fun tryRelease(item: ResourceCacheItem): Boolean {
        val key = item.headBufferSize
        // A negative head size is taken as not reusable, so release closes and deletes the item
        // instead.
        if (key < 0) {
            return false
        }
        val res = _cachedResourcesMap.getOrPut(key) { LockFreeStack() }
        // The release time stamp is what gcCore compares against the timeout to find idle items.
        item.releaseTime = System.nanoTime()
        item.resetBeforeReuse()
        res.push(item)
        return true
    }

    fun close() {
        for (stack in _cachedResourcesMap.values) {
            var item = stack.tryPop()
            while (item != null) {
                item.closeAndDelete()
                item = stack.tryPop()
            }
        }

        _cachedResourcesMap.clear()

        if (!tempFolder.isEmpty()) {
            val dir = fileSafeConstructor(tempFolder)
            dir.delete()
        }
    }

    private val _garbageCollecting = AtomicBoolean()

    fun gc() {
        // Only one trim runs at a time; a concurrent call returns at once without waiting for it.
        if (_garbageCollecting.compareAndSet(false, true)) {
            try {
                gcCore()
            } finally {
                _garbageCollecting.set(false)
            }
        }
    }

    val cachedCount: Int
        get() {
            var count = 0
            for (it in _cachedResourcesMap.values) {
                count += it.getSize()
            }

            return count
        }

    private fun gcCore() {
        // Example: with 8 processors the minimum is 8*11*2*2 = 352; holding 400 items gives diff
        // -48, and each removal raises diff by one.
        var diff = MinCachedResourcesCount - cachedCount
        if (diff >= 0) {
            return
        }

        val min = System.nanoTime() - ResourceTimeout * 1000000000L
        val veryMin = System.nanoTime() - ResourceTimeout * 1000000000L * 3
        for (stack in _cachedResourcesMap.values) {
            stack.gc(
                {
                    // && binds before ||: items idle longer than ResourceTimeout (20 s by default)
                    // are removed while the pool is still above its minimum, and items idle longer
                    // than three times that (60 s) are removed regardless.
                    diff < 0 && it.releaseTime < min || it.releaseTime < veryMin
                },
                {
                    diff++
                    it.closeAndDelete()
                }
            )
        }
    }

    companion object {

        /// <summary>
        /// 每个查询命令最多使用OlapServer拥有的核数x2的线程数,加上内存操作、系统后台操作的线程数，每个命令按11线程数计算
        /// </summary>
        private val OneCommandResourcesCount = availableProcessors * 11 * 2;
        val minCachedResourcesCount: Int
            get() = MinCachedResourcesCount

        private val MinCachedResourcesCount = OneCommandResourcesCount * 2
        const val MaxBytesCount = 4096 * 2048
        var ResourceTimeout: Int = 20
        var maxSkipCount: Int = 60
    }
}
