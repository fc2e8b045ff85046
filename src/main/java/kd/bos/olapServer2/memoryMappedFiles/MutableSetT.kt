/*
 * Builds a hash set on the hash-map base class. The bucket array holds chain heads, and each key
 * is stored once as an entry row in entryList, whose row index serves as the key's index.
 * AddEntryFunction appends new keys: it builds an entry from the key, hash code and next-chain
 * link and returns the row index the list assigns.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.AbstractMutableMap
import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IAddEntryFunction
import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.common.IEqualityComparer

class MutableSetT<TKey: Any, TEntry: HashMapEntry>(bucket: IMutableArrayLong, private val entryList: AbstractMutableListEntryInRow<TKey, TEntry>, comparer: IEqualityComparer<in TKey>) :
        AbstractMutableMap<TKey, TEntry>(bucket, entryList as IMutableListHashMapEntry<TEntry>, comparer), IMutableIndexMap<TKey> {
    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Long {
        return this.getOrAdd(key, this._addEntryFunction, strategy)
    }

    override fun add(key: TKey): Long {
        return super.add(key, this._addEntryFunction)
    }

    override fun getKey(index: Long): TKey {
        return entryList.getValue(index)
    }

    override fun equalsKey(index: Long, key: TKey): Boolean {
        // This compares with ==, that is equals, and not with the comparer passed to the
        // constructor.
        return key == entryList.getValue(index)
    }

    fun getOrPut(key: TKey): Boolean {
        return this.getOrAdd(key, this._addEntryFunction) >= 0L
    }

    fun contains(key: TKey): Boolean {
        return this.getKeyIndex(key) >= 0L
    }

    override fun getOrAdd(key: TKey): Long {
        // Explicitly routes to the IMutableIndexMap default rather than the base-class overload.
        return super<IMutableIndexMap>.getOrAdd(key)
    }

    /**
     * A single instance is reused by every add, and it needs no per-call state.
     */
    private val _addEntryFunction = AddEntryFunction()

    private inner class AddEntryFunction: IAddEntryFunction<TKey> {
        override fun invoke(key: TKey, hashcode: Long, next: Long): Long {
            val entry = entryList.createEntry(key, hashcode, next)
            return entryList.add(entry)
        }
    }
}
