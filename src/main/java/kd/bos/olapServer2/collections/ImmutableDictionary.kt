/*
 * A read-only dictionary that joins a key-to-index map with a parallel value list. A lookup goes
 * from key to index to value, and iteration walks the indexes 0 until count, pairing getKey(i)
 * with valueList[i].
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.undefined

/**
 * 由键的 IndexMap 与值列表组成的只读字典：键在 indexMap 中的下标即值在 valueList 中的下标
 * @param indexMap 键与下标的映射
 * @param valueList 值列表
 */
open class ImmutableDictionary<TMap : IImmutableIndexMap<K>, TList : IImmutableList<E>, K, E>(
    protected val indexMap: TMap,
    protected val valueList: TList
) : IImmutableDictionaryEx<K, E> {

    override val count: Long
        get() = indexMap.count

    /**
     * 取键对应的值，键不存在时返回 undefined
     */
    @Suppress("UNCHECKED_CAST")
    override fun tryGetValue(key: K): E? {
        val index = indexMap.getKeyIndex(key)
        // getKeyIndex returns a negative index when the key is absent, and no value list access
        // happens in that case.
        return if (index < 0) undefined as E? else valueList[index]
    }

    /**
     * 按下标顺序遍历所有键值
     */
    override fun iterator(): Iterator<Map.Entry<K, E>> {
        return object : Iterator<Map.Entry<K, E>> {
            private var index = 0L
            /**
             * total is captured once when the iterator is created, so the iterator yields exactly
             * that many entries.
             */
            private val total = count

            override fun hasNext(): Boolean = index < total

            override fun next(): Map.Entry<K, E> {
                if (index >= total) throw NoSuchElementException()
                // Each step builds a new immutable pair from the key and the value at the same
                // index.
                val i = index++
                return java.util.AbstractMap.SimpleImmutableEntry(indexMap.getKey(i), valueList[i])
            }
        }
    }
}
