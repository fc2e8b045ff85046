/*
 * An Int set with the same layout as IntHashMap, minus the value array. It uses the same hash
 * (IntHashMap.slotOf), linear probing, growth above 75% load and backward-shift removal.
 */
package kd.bos.olapServer2.collections

/**
 * int 的哈希集合（开放寻址、线性探测，删除时后移填补，不留墓碑）
 */
class IntHashSet {
    private var _keys = IntArray(initialCapacity)
    /**
     * The occupancy flags let the value 0 be a member.
     */
    private var _used = BooleanArray(initialCapacity)
    private var _mask = initialCapacity - 1
    private var _size = 0

    private fun findSlot(value: Int): Int {
        var i = IntHashMap.slotOf(value, _mask)
        while (_used[i]) {
            if (_keys[i] == value) return i
            i = (i + 1) and _mask
        }
        return -1
    }

    operator fun contains(value: Int): Boolean = findSlot(value) >= 0

    /**
     * 添加，已存在时返回 false
     */
    fun add(value: Int): Boolean {
        var i = IntHashMap.slotOf(value, _mask)
        // If the value is already present, add returns false and the size stays the same.
        while (_used[i]) {
            if (_keys[i] == value) return false
            i = (i + 1) and _mask
        }
        _used[i] = true
        _keys[i] = value
        if (++_size > (_mask + 1) / 4 * 3) {
            resize()
        }
        return true
    }

    /**
     * 移除，不存在时返回 false
     */
    fun remove(value: Int): Boolean {
        var i = findSlot(value)
        if (i < 0) return false
        //把后面同一探测链上的项前移，填补空位
        var j = i
        while (true) {
            j = (j + 1) and _mask
            if (!_used[j]) break
            val k = IntHashMap.slotOf(_keys[j], _mask)
            // This is the same cyclic (i, j] test as in IntHashMap.remove: an entry stays only if
            // its home slot lies after the hole and at or before its own slot.
            val stay = if (i <= j) (i < k && k <= j) else (i < k || k <= j)
            if (!stay) {
                _keys[i] = _keys[j]
                i = j
            }
        }
        _used[i] = false
        _size--
        return true
    }

    /**
     * Doubles capacity; with 16 slots, the 13th distinct value triggers growth to 32.
     */
    private fun resize() {
        val oldKeys = _keys
        val oldUsed = _used
        val newCapacity = (_mask + 1) * 2
        _keys = IntArray(newCapacity)
        _used = BooleanArray(newCapacity)
        _mask = newCapacity - 1
        for (i in oldUsed.indices) {
            if (oldUsed[i]) {
                var j = IntHashMap.slotOf(oldKeys[i], _mask)
                while (_used[j]) j = (j + 1) and _mask
                _used[j] = true
                _keys[j] = oldKeys[i]
            }
        }
    }

    companion object {
        private const val initialCapacity = 16
    }
}
