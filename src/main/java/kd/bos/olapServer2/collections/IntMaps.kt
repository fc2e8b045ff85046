/*
 * Stores values keyed by non-negative integers: keys below the array length go into a fixed array
 * whose occupied slots are marked in a BitSet, larger keys go into a HashMap. Callers start with
 * an ArrayIntMap from create and must keep the map that addOrUpdate returns. The first non-null
 * value stored beyond the array turns it into a HashIntMap that shares the same array and bit set.
 * The bit set drives isEmpty, clear and foreach, so only marked slots are visited or nulled.
 */
package kd.bos.olapServer2.collections

import java.util.BitSet

/**
 * 以整数为键的映射，索引小于数组长度的存于数组，其余存于哈希表
 * */
object IntMaps {
    /**
     * The unchecked cast of a null-filled array lets T stay non-null while every slot starts
     * empty, which matches the empty BitSet.
     */
    inline fun <reified T> create(splitSize: Int): ArrayIntMap<T> {
        return ArrayIntMap(arrayOfNulls<T>(splitSize) as Array<T>, BitSet())
    }

    fun <T> create(items: Array<T>): ArrayIntMap<T> {
        return ArrayIntMap<T>(items, BitSet())
    }

    fun interface OnItemAction<T> {
        fun accept(index: Int, value: T);
    }

    /**
     * When dirtyFlags is null, the flags are rebuilt from which array slots are non-null.
     */
    open class ArrayIntMap<T>(_items: Array<T>, dirtyFlags: BitSet? = null) {
        protected val dirtyFlags: BitSet
        protected val _items: Array<T>

        init {
            this._items = _items
            this.dirtyFlags = dirtyFlags ?: collectionDirtyFlags(this._items);
        }

        open operator fun get(index: Int): T? {

            return if (index < _items.size) _items[index] else null
        }

        /**
         * With an array of 4, addOrUpdate(7, v) returns a new HashIntMap holding 7, while
         * addOrUpdate(7, null) returns this unchanged.
         */
        open fun addOrUpdate(index: Int, value: T?): ArrayIntMap<T> {

            if (index < _items.count()) {
                _items[index] = value as T
                // Storing null clears the bit, so the slot drops out of foreach and isEmpty.
                dirtyFlags[index] = value != null
                return this
            }

            return if (value == null) this else HashIntMap(_items, dirtyFlags, index, value!!)
        }

        open val isEmpty: Boolean
            get() {
                return dirtyFlags.isEmpty
            }

        /**
         * Only marked slots are nulled, so the cost follows the number of set entries, not the
         * array length.
         */
        open fun clear() {
            var index = dirtyFlags.nextSetBit(0)
            while (index >= 0) {
                _items[index] = null as T
                index = dirtyFlags.nextSetBit(index + 1)
            }
            dirtyFlags.clear();
        }

        open fun foreach(onItem: OnItemAction<T>) {
            var index = dirtyFlags.nextSetBit(0)
            while (index >= 0) {
                _items[index]?.run {
                    onItem.accept(index, this)
                }

                index = dirtyFlags.nextSetBit(index + 1)
            }
        }
    }

    /**
     * Marks each index whose slot holds a non-null value.
     */
    private fun <T> collectionDirtyFlags(items: Array<T>): BitSet {
        return BitSet().apply {
            items.forEachIndexed { index, t ->
                if (t != null) {
                    set(index, true)
                }
            }
        }
    }

    private class HashIntMap<T> : ArrayIntMap<T> {
        constructor(items: Array<T>, dirtyFlags: BitSet) : super(items, dirtyFlags) {}
        /**
         * Shares the array and flags with the map it replaces, so entries already stored stay
         * visible.
         */
        constructor(items: Array<T>, dirtyFlags: BitSet, addIndex: Int, addValue: T) : this(
            items,
            dirtyFlags
        ) {

            _map.put(addIndex, addValue)
        }

        private val _map = HashMap<Int, T>()

        override val isEmpty: Boolean
            get() = super.isEmpty && _map.isEmpty()

        override operator fun get(index: Int): T? {
            if (index < _items.size) {
                return _items[index]
            }

            return _map[index]
        }

        /**
         * Always returns this, since the hash map already takes keys beyond the array; a null
         * value removes such a key.
         */
        override fun addOrUpdate(index: Int, value: T?): ArrayIntMap<T> {
            require(index >= 0)
            if (index < _items.size) {
                _items[index] = value as T
                dirtyFlags[index] = value != null
            } else if (value == null) {
                _map.remove(index)
            } else {
                _map.put(index, value)
            }

            return this
        }

        override fun clear() {
            super.clear()
            _map.clear()
        }

        /**
         * Array entries come first in index order, then hash entries in HashMap order.
         */
        override fun foreach(onItem: OnItemAction<T>) {
            super.foreach(onItem)
            if (!_map.isEmpty()) {
                _map.forEach { x -> onItem.accept(x.key, x.value) }
            }
        }
    }
}
