/*
 * Keeps released objects in a lock-free stack per key, so a later request for the same key can
 * take one back instead of building a new one. get pops from that key's stack and passes a hit
 * through reuse, falling back to createObject when the stack is missing or empty. release pushes
 * into the stack, creating it on first use, until maxObjectCount is reached, and closes the object
 * otherwise. removeAll and scan empty stacks and close items through closeObj.
 */
package kd.bos.olapServer2.storages.pools

import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.collections.LockFreeStack
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool

abstract class ObjectPool<TKey, TValue>
{
    companion object
    {
        // Held in the companion, so it is shared by every pool; PoolWithVersion.gc reads it as
        // seconds.
        var resourceTimeout: Int = ByteBufferResourcePool.ResourceTimeout
    }

    /**
     * Stacks are created by release and dropped by scan once they are empty.
     */
    private val _itemsDict = ConcurrentHashMap<TKey, LockFreeStack<TValue>>()

    open operator fun get(key: TKey): TValue
    {
        val stack: LockFreeStack<TValue>? = this._itemsDict[key]

        if (stack != null)
        {
            val result: TValue? = stack.tryPop()
            if (result != null)
            {
                return reuse(result)
            }
        }

        return createObject(key)
    }

    protected abstract fun createObject(key: TKey): TValue

    @Suppress("unused", "UNUSED_PARAMETER")
    protected open fun reuse(value: TValue): TValue
    {
        return value
    }

    @Suppress("PropertyName")
    protected open val maxObjectCount: Int get() = availableProcessors * 99

    open fun release(key: TKey, obj: TValue)
    {
        val stack: LockFreeStack<TValue> = this._itemsDict.getOrPut(key) { LockFreeStack() }
        if (stack.getSize() < this.maxObjectCount)
        {
            stack.push(obj)
        }
        else
        {
            this.closeObj(key, obj)
        }
    }

    protected abstract fun closeObj(key: TKey, obj: TValue)

    /**
     * Closes every idle object but keeps the emptied stacks in the map.
     */
    fun removeAll()
    {
        for ((key, stack) in this._itemsDict)
        {
            var item = stack.tryPop()
            while (item != null)
            {
                this.closeObj(key, item)
                item = stack.tryPop()
            }
        }
    }

    /**
     * Hands removeFun to each stack's gc along with a callback that closes items through closeObj,
     * then collects the keys whose stacks ended up empty.
     */
    protected fun scan(removeFun: (TValue) -> Boolean)
    {
        val removeKeys = ArrayList<TKey>()
        for ((key, stack) in this._itemsDict)
        {
            stack.gc(removeFun) { closeObj(key, it) }
            if (stack.isEmpty())
            {
                removeKeys += key
            }
        }
        // An item may be released into a stack between its emptiness check and its removal. Such
        // items are moved into a fresh stack for the key instead of being lost.
        for (key in removeKeys)
        {
            val removedItems: LockFreeStack<TValue>? = this._itemsDict.remove(key)
            if (removedItems != null && !removedItems.isEmpty())
            {
                val stack = this._itemsDict.getOrPut(key) { LockFreeStack() }
                var item = removedItems.tryPop()
                while (item != null)
                {
                    stack.push(item)
                    item = removedItems.tryPop()
                }
            }
        }
    }
}
