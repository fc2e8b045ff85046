package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexValueIterator

internal class RowIndexIterator(private val longIterator: IIndexValueIterator) : IRowIndexIterator {
    companion object {
        private const val WORD_MASK = -1L; // Mask to use to ignore bits
    }

    private var longIndex: Long = 0;
    private var value: Long = 0;

    /**
     * Stays -1 until next() first returns true.
     */
    private var _current: Long = -1

    override val current: Long
        get() = this._current;

    private fun nextBool(): Boolean {
        if (0L != value) {
            // Lowest set bit first; clearing it moves to the next bit. Word 2 with bit 3 set gives
            // 2*64+3 = 131.
            val boolIndex = java.lang.Long.numberOfTrailingZeros(value);
            value = value and (value - 1)
            // 64 bits per long
            _current = (longIndex shl 6) + boolIndex.toLong()

            return true
        }

        return false;
    }

    private fun nextLong(): Boolean {
        //获取下一个TURE的index
        if (longIndex >= 0 && longIterator.next()) {
            longIndex = longIterator.index
            value = longIterator.value

            return true;
        } else {
            longIndex = -2 // Set index to unallowed value for completion so true will not be returned
            value = 0 // Set value to unallowed value for completion
        }

        return false
    }

    override operator fun next(): Boolean {
        // Drains the current word, then fetches further words until one has a set bit or the
        // source ends.
        do {
            if (nextBool()) {
                return true
            }
        } while (nextLong())

        return false
    }
}
