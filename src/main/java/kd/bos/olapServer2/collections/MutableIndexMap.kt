/*
 * Maps each key to a dense index equal to its position in a key list, with hash entries kept at
 * the same positions in an entry list and bucket lookup handled by the base map. Adding a key
 * through getOrAdd or add appends one entry and one key, so both lists stay the same length.
 * buildDictionary rebuilds the entry side for a key list that is already filled. flush writes the
 * base structures first, then the keys when that list is Flushable.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

import kd.bos.olapServer2.common.IEqualityComparer

/**
 * 可变的 IndexMap
 * 提供 key 和 key 的索引映射。索引对应 key 的存储的列表的下标。
 * 
 * @param buckets 关联 可变数组
 * @param entries 关联 Entry 数组
 * @param keys 关联 key 的可变列表
 */
open internal class MutableIndexMap<TKey : Any>(
        buckets: IMutableArrayLong,
        entries: IMutableListHashMapEntry<HashMapEntry>,
        keys: IMutableList<TKey>,
        comparer: IEqualityComparer<TKey>)
    : AbstractMutableMap<TKey, HashMapEntry>(buckets = buckets, entries = entries, comparer = comparer), IMutableIndexMap<TKey> {

    companion object {
        /**
         * Read only by Statistics_NodeCounts_String; while it is null the text shows null for both
         * values.
         */
        internal var Current_Map: AbstractImmutableMap<*>? = null

        internal val Statistics_NodeCounts_String: String
            get() = "conflictCount: ${Current_Map?.conflictCount}\n${Current_Map?.getLinkCountersString()}"

        /**
         * Decodes a getOrAdd-style result: a negative value n means a newly added index -n-1, so
         * -1 gives (0, true) and 5 gives (5, false).
         */
        internal fun Long.toPair(): Pair<Long, Boolean> =
                if (this < 0) (-this - 1 to true) else (this to false)
    }

    private val entries: IMutableListHashMapEntry<HashMapEntry> = entries

    private val keys: IMutableList<TKey> = keys

    private val _addEntryFunction = AddEntryFunction(this.entries, this.keys)

    /**
     * keys 支持按下标直接比较时使用的接口，否则为 null。
     */
    private val keysEx = keys as? IListEqualEx<TKey>

    /**
     * Appends a hash entry and its key together, so entry i always describes keys[i].
     */
    private class AddEntryFunction<TKey>(private val entries: IMutableListHashMapEntry<HashMapEntry>, private val keys: IMutableList<TKey>) : IAddEntryFunction<TKey> {

        private val _cachedEntry: HashMapEntry

        init {
            _cachedEntry = HashMapEntry()
        }

        override fun invoke(key: TKey, hashcode: Long, next: Long): Long {
            // One HashMapEntry object is refilled on every call instead of allocating a new one
            // per key.
            val entry = this._cachedEntry
            entry.hashCode = hashcode
            entry.next = next
            val newIndex = entries.add(entry)
            val index = keys.add(key)
            // If the two lists ever disagree on the new position, this throws
            // IllegalArgumentException instead of returning a misaligned index.
            require(newIndex == index)
            return newIndex
        }

    }

    override fun equalsKey(index: Long, key: TKey): Boolean {
        // The comparer on keys[index] is used only when the key list does not implement
        // IListEqualEx.
        return (keysEx?.isValueAtIndex(index, key))
                ?: getComparer().equals(keys[index], key)
    }

    private val _addEntryOnlyFunction = AddEntryOnlyFunction<TKey>(this.entries)

    /**
     * Used when the key already sits in keys, so only its hash entry is appended.
     */
    private class AddEntryOnlyFunction<TKey>(private val entries: IMutableListHashMapEntry<HashMapEntry>) : IAddEntryFunction<TKey> {

        private val _cachedEntry: HashMapEntry

        init {
            _cachedEntry = HashMapEntry()
        }

        override fun invoke(key: TKey, hashcode: Long, next: Long): Long {
            val entry = this._cachedEntry
            entry.hashCode = hashcode
            entry.next = next
            return entries.add(entry)
        }

    }

    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Long {
        return getOrAdd(key, this._addEntryFunction, strategy)
    }

    override fun add(key: TKey): Long {
        return add(key, this._addEntryFunction)
    }

    /**
     * 获取指定下标的 key
     */
    override fun getKey(index: Long): TKey = keys[index]

    override fun flush() {
        super.flush()
        (keys as? Flushable)?.let {
            it.flush()
        }
    }

    /**
     * 从 keys 构建字典
     */
    fun buildDictionary() {
        // Requires no entries yet, because every key is re-added from position 0.
        require(this.entries.count == 0L)
        this.resize(keys.count)
        for (i in 0L until keys.count) {
            // A non-negative result means an earlier row already holds an equal key.
            val index = this.getOrAdd(keys[i], this@MutableIndexMap._addEntryOnlyFunction)
            if (index >= 0) {
                throw IllegalArgumentException("存在重复的维度组合[${keys[i]}] 在第 ${i} 行。")
            }
        }
    }

}
