/*
 * Maps Int keys to values using three parallel arrays (keys, values and occupancy flags). Their
 * length is always a power of two, so masking replaces modulo. get, set and remove all probe
 * linearly from the home slot given by slotOf. set doubles the table once it is more than 75%
 * full, and remove shifts later entries back so that probe chains never break.
 */
package kd.bos.olapServer2.collections

/**
 * 以 int 为键的哈希表（开放寻址、线性探测，删除时后移填补，不留墓碑）
 */
class IntHashMap<V> {
    private var _keys = IntArray(initialCapacity)
    private var _values = arrayOfNulls<Any?>(initialCapacity)
    /**
     * A separate occupancy flag lets key 0 be stored, because the key array alone cannot tell 0
     * apart from an empty slot.
     */
    private var _used = BooleanArray(initialCapacity)
    private var _mask = initialCapacity - 1
    private var _size = 0

    private fun findSlot(key: Int): Int {
        var i = slotOf(key, _mask)
        // Probing stops at the first unused slot. One always exists, because set resizes before
        // the table fills.
        while (_used[i]) {
            if (_keys[i] == key) return i
            i = (i + 1) and _mask
        }
        return -1
    }

    /**
     * Returns null both for a missing key and for a stored null value.
     */
    operator fun get(key: Int): V? {
        val i = findSlot(key)
        @Suppress("UNCHECKED_CAST")
        return if (i < 0) null else _values[i] as V?
    }

    operator fun set(key: Int, value: V) {
        var i = slotOf(key, _mask)
        while (_used[i]) {
            if (_keys[i] == key) {
                _values[i] = value
                return
            }
            i = (i + 1) and _mask
        }
        _used[i] = true
        _keys[i] = key
        _values[i] = value
        // The threshold is three quarters of capacity; with 16 slots, adding the 13th key doubles
        // the table to 32.
        if (++_size > (_mask + 1) / 4 * 3) {
            resize()
        }
    }

    /**
     * 移除键，返回原值（不存在时返回 null）
     */
    fun remove(key: Int): V? {
        var i = findSlot(key)
        if (i < 0) return null
        @Suppress("UNCHECKED_CAST")
        val old = _values[i] as V?
        //把后面同一探测链上的项前移，填补空位
        var j = i
        while (true) {
            j = (j + 1) and _mask
            if (!_used[j]) break
            val k = slotOf(_keys[j], _mask)
            // The entry at j stays if its home slot k lies cyclically in (i, j]; otherwise it
            // moves into hole i and j becomes the hole. With 16 slots: i=3, j=5, k=4 stays, while
            // k=2 moves; wrapped, i=14, j=1, k=0 stays, while k=13 moves.
            val stay = if (i <= j) (i < k && k <= j) else (i < k || k <= j)
            if (!stay) {
                _keys[i] = _keys[j]
                _values[i] = _values[j]
                i = j
            }
        }
        _used[i] = false
        _values[i] = null
        _size--
        return old
    }

    fun foreach(action: (Int, V) -> Unit) {
        // Visits entries in slot order, which is not insertion order.
        for (i in _used.indices) {
            if (_used[i]) {
                @Suppress("UNCHECKED_CAST")
                action(_keys[i], _values[i] as V)
            }
        }
    }

    private fun resize() {
        val oldKeys = _keys
        val oldValues = _values
        val oldUsed = _used
        val newCapacity = (_mask + 1) * 2
        _keys = IntArray(newCapacity)
        _values = arrayOfNulls(newCapacity)
        _used = BooleanArray(newCapacity)
        _mask = newCapacity - 1
        // Re-inserts each old entry without comparing keys, because keys are already unique; _size
        // does not change.
        for (i in oldUsed.indices) {
            if (oldUsed[i]) {
                var j = slotOf(oldKeys[i], _mask)
                while (_used[j]) j = (j + 1) and _mask
                _used[j] = true
                _keys[j] = oldKeys[i]
                _values[j] = oldValues[i]
            }
        }
    }

    companion object {
        private const val initialCapacity = 16

        internal fun slotOf(key: Int, mask: Int): Int {
            // Multiplies by a fixed constant with Int wraparound, then folds the high 16 bits into
            // the low bits before masking, so that high-order key bits affect the chosen slot.
            val h = key * -0x61c88647
            return (h xor (h ushr 16)) and mask
        }
    }
}
