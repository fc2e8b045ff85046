/*
 * Defines a fixed-size mutable bit set and picks its storage by size: one Long up to 64 bits, two
 * Longs for 65 to 128 bits, otherwise a LongArray.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.getBit

abstract class MutableBitSet(size: Int) : IImmutableBitSet {
    override val size: Int = size
    abstract fun isEmpty(): Boolean

    abstract fun or(other: ImmutableBitSet)

    abstract fun and(other: ImmutableBitSet)

    abstract fun copyFrom(source: MutableBitSet)


    abstract fun setTrue(index: Int)
    abstract fun setFalse(index: Int)

    abstract override fun toString(): String

    /**
     * Prints the set indices below size; bits 0 and 3 give {0,3}. A length above 1 means an index
     * already follows the brace, so a comma goes first.
     */
    protected fun toString(value: LongArray): String {
        val builder = StringBuilder()
        builder.append('{')
        for (i in 0..size - 1) {
            if (value[i / 64].getBit(i % 64)) {
                if (builder.length > 1) {
                    builder.append(',')
                }
                builder.append(i)
            }
        }
        builder.append('}')
        return builder.toString()
    }

    companion object {
        fun create(size: Int, init: Boolean = false): MutableBitSet {
            val initLong = if (init) -1L else 0L
            if (size in (65..128)) {
                return MutableBitSetTwo(size, initLong, initLong)
            } else if (size < 0) {
                throw NotSupportedException()
            } else if (size <= 64) {
                return MutableBitSetOne(size, initLong)
            } else {
                // Rounds up to whole 64-bit words, so size 129 gives 3; with init every word is
                // -1L, which also sets the bits past size.
                val n = (size - 1) / 64 + 1
                val ls = LongArray(n)
                for (i in 0..n - 1) {
                    ls[i] = initLong
                }
                return MutableBitSetMore(size, ls)
            }
        }
    }
}
