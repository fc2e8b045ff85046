/*
 * Holds 256 long words, which is 16384 bits, plus a BitSet of the words that were written. Because
 * of that BitSet, or and clear only touch the flagged words. isMerged marks a segment already
 * pushed into its parents, and clear resets it.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

import java.util.BitSet

class MemoryBitmapSegment {
    val values = LongArray(LongArraySize)
    val dirtyFlags = BitSet(LongArraySize)

    var isMerged: Boolean = false

    operator fun get(index: Int): Long {
        return values[index]
    }

    operator fun set(index: Int, value: Long) {
        values[index] = value
        dirtyFlags[index] = true
    }

    /**
     * Only the other segment's flagged words are read. Example: if other flags words 3 and 7, only
     * those two change here and become flagged.
     */
    fun or(other: MemoryBitmapSegment) {
        val otherFlags = other.dirtyFlags
        val otherValues = other.values
        var i = otherFlags.nextSetBit(0)
        while (i >= 0) {
            values[i] = values[i] or otherValues[i]
            dirtyFlags[i] = true
            i = otherFlags.nextSetBit(i + 1)
        }
    }

    fun nextSetValue(fromIndex: Int): Int = dirtyFlags.nextSetBit(fromIndex)
    val cardinality: Int get() = dirtyFlags.cardinality()

    fun clear() {
        var k = dirtyFlags.nextSetBit(0);
        while (k >= 0) {
            values[k] = 0
            k = dirtyFlags.nextSetBit(k + 1);
        }
        dirtyFlags.clear()
        isMerged = false
    }

    companion object {
        private const val LongArraySize = 256
    }
}
