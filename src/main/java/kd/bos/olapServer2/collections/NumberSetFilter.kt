/*
 * Keeps a growing set of non-negative integers for membership tests, switching representation as
 * items arrive. Each add passes the item to the filter held in _current and stores the filter it
 * returns: nothing, one or two items held directly, one 64-bit word, a bit array below the rounded
 * static count, a hash set above it, or a DynamicFilter joining both. Old items are copied or
 * reused in the next form.
 */
package kd.bos.olapServer2.collections

/**
 * 一个内存中的 索引 集合，用来过滤出 【匹配】或【非匹配】
 */
class NumberSetFilter {
    /**
     * add returns the filter to keep next: this, updated in place, or a new one holding the old
     * items plus the new one.
     */
    private abstract class AbstractNumberSetFilter(staticCount: Int) : INumberSetFilter {
        val staticCount = staticCount
        abstract fun add(item: Int): AbstractNumberSetFilter
    }

    /**
     * Keeps a reference, so it follows in-place changes to that same object.
     */
    private class ReverseNumberSetFilter(numberSetFilter: INumberSetFilter) : INumberSetFilter {
        val numberSetFilter = numberSetFilter
        override fun match(item: Int) = !numberSetFilter.match(item)
    }

    private class AlwaysFalseFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int) = false
        override fun add(item: Int) = OneElementFilter(item, staticCount)
    }

    private class OneElementFilter(item: Int, staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        private val item = item
        override fun match(value: Int) = value == item
        /**
         * A repeated item returns this, so duplicates never grow the representation.
         */
        override fun add(item: Int) = if (match(item)) this else TwoElementFilter(this.item, item, staticCount)
    }

    private class TwoElementFilter(first: Int, second: Int, staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        private val first = first
        private val second = second
        override fun match(value: Int) = value == first || value == second
        /**
         * For example, with staticCount 128 the items 3, 5, 70 give a BitSetFilter, the items 200,
         * 300, 400 give a HashSetFilter, and the items 3, 5, 200 give a DynamicFilter, as they
         * fall on both sides of 128.
         */
        override fun add(item: Int) = if (match(item)) this else {
            if (first < 64 && second < 64 && item < 64) Int64Filter(staticCount).also {
                it[first] = true
                it[second] = true
                it[item] = true
            }
            else if (first < staticCount && second < staticCount && item < staticCount) BitSetFilter(staticCount).also {
                it[first] = true
                it[second] = true
                it[item] = true

            }
            else if (first >= staticCount && second >= staticCount && item >= staticCount) HashSetFilter(staticCount).also {
                it[first] = true
                it[second] = true
                it[item] = true
            }
            else DynamicFilter(
                BitSetFilter(staticCount),
                HashSetFilter(staticCount),
                staticCount
            ).also {
                it[first] = true
                it[second] = true
                it[item] = true
            }
        }
    }

    private class Int64Filter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        private var word = 0L
        override fun match(value: Int): Boolean = value < 64 && (word and (1L shl value)) != 0L
        operator fun set(index: Int, value: Boolean) {
            require(0 <= index && index < 64)
            word = if (value) word or (1L shl index) else word and (1L shl index).inv()
        }

        /**
         * Items past 63 move the word into words[0] of a BitSetFilter; an item at or past
         * staticCount also goes into a new HashSetFilter, and both are wrapped in a DynamicFilter.
         */
        override fun add(item: Int) = if (item < 64) this.also { this[item] = true }
        else if (item < staticCount) BitSetFilter(staticCount, word).also { it[item] = true }
        else BitSetFilter(staticCount, word).let { bf ->
            HashSetFilter(staticCount).also { hf -> hf[item] = true }.let { hf -> DynamicFilter(bf, hf, staticCount) }
        }
    }

    /**
     * Raised to at least 64 bits so an Int64Filter word fits in words[0], even when the static
     * count is 0.
     */
    private class BitSetFilter(bitCount: Int, firstWord: Long) : AbstractNumberSetFilter(maxOf(bitCount, 64)) {
        private val words: LongArray
        constructor(bitCount: Int) : this(bitCount, 0)

        init {
            // One Long per 64 bits: staticCount 128 gives (127 shr 6) + 1 = 2 words.
            words = LongArray(wordIndex(staticCount - 1) + 1)
            this.words[0] = firstWord
        }


        companion object {
            private val ADDRESS_BITS_PER_WORD = 6;
            private fun wordIndex(bitIndex: Int) = bitIndex shr ADDRESS_BITS_PER_WORD
        }

        override fun match(value: Int): Boolean {
            val u = wordIndex(value)
            // Long shl uses only the low six bits of the shift, so value 70 tests word 1, bit 6.
            return u < words.size && (words[u] and (1L shl value)) != 0L
        }

        operator fun set(index: Int, value: Boolean) {
            require(0 <= index && index < staticCount)
            val u = wordIndex(index)
            if (value) words[u] = words[u] or (1L shl index)
            else words[u] = (words[u] and (1L shl index).inv())
        }

        override fun add(item: Int) = if (item < staticCount) this.also { this[item] = true }
        else HashSetFilter(staticCount).also { hf -> hf[item] = true }.let { hf -> DynamicFilter(this, hf, staticCount) }

    }

    private class HashSetFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        private val _items = IntHashSet();
        override fun match(value: Int) = _items.contains(value)
        operator fun set(index: Int, value: Boolean) =
            if (value) _items.add(index)
            else _items.remove(index)

        /**
         * An item below staticCount goes into a new BitSetFilter, and this hash set becomes the
         * upper half of a DynamicFilter.
         */
        override fun add(item: Int) = if (item < staticCount) BitSetFilter(staticCount).also { it[item] = true }
            .let { bf -> DynamicFilter(bf, this, staticCount) }
        else this.also { this[item] = true }
    }

    private class DynamicFilter(bitSetFilter: BitSetFilter, hastSetFilter: HashSetFilter, staticCount: Int) :
        AbstractNumberSetFilter(staticCount) {
        private val bitSetFilter = bitSetFilter
        private val hastSetFilter = hastSetFilter
        override fun match(value: Int): Boolean {
            // Splits at the bit array's staticCount, which is at least 64, rather than at this
            // filter's own staticCount.
            return if (value < bitSetFilter.staticCount.toInt()) bitSetFilter.match(value) else hastSetFilter.match(value)
        }

        operator fun set(index: Int, value: Boolean) =
            if (index < bitSetFilter.staticCount.toInt()) bitSetFilter.set(index, value)
            else hastSetFilter.set(index, value)

        override fun add(item: Int) = this.also { this[item] = true }
    }

    private var _current: AbstractNumberSetFilter;
    private val _staticCount: Int;

    constructor(staticCount: Int) {
        require(staticCount >= 0)
        // 按 64 位向上取整
        this._staticCount = if (staticCount == 0) 0 else ((staticCount - 1) / 64 + 1) * 64
        this._current = AlwaysFalseFilter(this._staticCount)
    }

    fun add(index: Int) {
        require(index >= 0)
        this._current = _current.add(index)
    }

    operator fun get(index: Int) = _current.match(index)
    fun getReverse(index: Int) = !_current.match(index)
    /**
     * Returns the live object, which sees later adds only while add keeps returning that object.
     */
    fun getWhiteListFilter(): INumberSetFilter = _current;
    fun getBlackListFilter(): INumberSetFilter = ReverseNumberSetFilter(_current)
    /**
     * True only before the first add, since AlwaysFalseFilter.add always returns a
     * OneElementFilter.
     */
    fun isEmpty() = _current is AlwaysFalseFilter

}
