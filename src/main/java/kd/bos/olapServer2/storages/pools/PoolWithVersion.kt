/*
 * Pools entries that wrap a value together with the version current when it was built.
 * createObject asks subclasses for the value, the version and the entry. closeObj closes values
 * that are Closeable, and gc drops entries that have been idle longer than resourceTimeout.
 */
package kd.bos.olapServer2.storages.pools

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

abstract class PoolWithVersion<TKey, TValue, TEntry : PoolEntry<out TKey, out TValue>>
    : ObjectPool<TKey, TEntry>()
{
    override fun createObject(key: TKey): TEntry
    {
        return createEntry(key = key, value = createValue(key), changeVersion = getChangeVersion())
    }

    protected abstract fun createValue(key: TKey): TValue

    protected abstract fun getChangeVersion(): Long

    protected abstract fun createEntry(key: TKey, value: TValue, changeVersion: Long): TEntry

    override fun reuse(entry: TEntry): TEntry = throw NotImplementedError()

    fun release(entry: TEntry)
    {
        release(entry.key, entry)
    }

    override fun release(key: TKey, obj: TEntry) = throw NotImplementedError()

    override fun closeObj(key: TKey, obj: TEntry)
    {
        (obj.value as? Closeable)?.close()
    }

    private val _garbageCollecting = AtomicBoolean()

    fun gc()
    {
        // Only one gc runs at a time; a caller that loses the compare-and-set returns at once
        // without scanning.
        if (this._garbageCollecting.compareAndSet(false, true))
        {
            try
            {
                // resourceTimeout is in seconds and is turned into nanoseconds here. With 60, the
                // cutoff is 60,000,000,000 ns before now, and entries released before it count as
                // removable.
                val min = System.nanoTime() - resourceTimeout * 1_000_000_000L
                this.scan isActiveFun@{ entry: TEntry -> entry.releaseTime < min }
            }
            finally
            {
                this._garbageCollecting.set(false)
            }
        }
    }
}
