/*
 * Maps keys that convert to integers in [0, max) to dense indexes in insertion order. _buckets
 * maps a key's integer to its index and _entries maps an index back to that integer. Both are
 * short arrays, so values are read back through a 0xFFFF mask.
 */
package kd.bos.olapServer2.collections

/**
 * 固定容量可变 IndexMap
 * 提供 key 和 key 的索引映射。索引对应 key 的存储的列表的下标。
 */
class MutableIndexMapFixedSize<TKey>(val max: Int, val converter: ILongConverter<TKey>) : IMutableIndexMap<TKey> {

    companion object {
        private const val null_Index: Short = -1;
        const val maxSize = 0xFFFF
    }

    init {
        // max may be 0, which leaves no valid key at all.
        require(0 <= max && max <= maxSize)
    }

    /// <summary>key 的整数值对应的 entry 下标，null_Index 表示不存在</summary>
    private val _buckets: ShortArray = ShortArray(max) { null_Index }

    /// <summary>entry 下标对应的 key 的整数值</summary>
    private val _entries: ShortArray = ShortArray(max)

    private var _count: Int = 0;

    override val count: Long
        get() = _count.toLong()

    override fun getKey(index: Long): TKey {
        require(0 <= index && index < _count)
        // The mask turns the signed short back into an unsigned value, so a stored -2 reads as
        // 65534.
        return converter.toY(_entries[index.toInt()].toLong().and(0xFFFF))
    }

    private fun convertKeyToInt(key: TKey): Int {
        val intKey = converter.toX(key);
        // Throws IllegalArgumentException for any key whose converted value falls outside [0,
        // max).
        require(0 <= intKey && intKey < max)
        return intKey.toInt();
    }

    override fun getKeyIndex(key: TKey): Long {
        val intKey = convertKeyToInt(key)
        val i = _buckets[intKey];
        // Returns -1 for an absent key, or the key's index otherwise.
        return if (i == null_Index) -1L else i.toLong().and(0xFFFF);
    }

    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Long {
        val intKey = convertKeyToInt(key)
        val i = _buckets[intKey]
        // New keys return -(index + 1), so the first key added gives -1. A null strategy allows
        // the add.
        return if (i == null_Index)
        // add
        {
            if (strategy?.canAdd() != false) {
                // Post-increment, so count is the new key's index.
                val count = this._count++
                require(count <= 0xFFFF)
                _buckets[intKey] = count.toShort();
                _entries[count] = intKey.toShort();
                -(count + 1L)
            } else Long.MIN_VALUE // 策略不允许添加
        } else i.toLong().and(0xFFFF);
    }

    override fun add(key: TKey): Long {
        val intKey = convertKeyToInt(key)
        // Unlike getOrAdd, this requires the key to be absent and returns the non-negative index.
        require(this._buckets[intKey] == null_Index)
        val count = this._count++
        require(count <= 0xFFFF)
        _buckets[intKey] = count.toShort()
        _entries[count] = intKey.toShort()
        return count.toLong()
    }

}
