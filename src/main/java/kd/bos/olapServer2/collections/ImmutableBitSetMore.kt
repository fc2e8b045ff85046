/*
 * A bit set of any size, stored in a LongArray. The or and and operations build a new instance
 * word by word, so neither operand is modified, and get checks the index range before it tests a
 * bit.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

/**
 * 超过 128 位的只读位集，第 i 位存于 value[i / 64] 的第 i % 64 位
 */
internal class ImmutableBitSetMore(size: Int, val value: LongArray) : ImmutableBitSet(size), IImmutableBitSet {
    override fun isEmpty(): Boolean = value.all { it == 0L }

    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        // Only another ImmutableBitSetMore of the same size is accepted, which guarantees both
        // arrays have the same number of words; any other operand throws NotSupportedException.
        if (other !is ImmutableBitSetMore || size != other.size) {
            throw NotSupportedException()
        }
        return ImmutableBitSetMore(size, LongArray(value.size) { value[it] or other.value[it] })
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetMore || size != other.size) {
            throw NotSupportedException()
        }
        return ImmutableBitSetMore(size, LongArray(value.size) { value[it] and other.value[it] })
    }

    /**
     * value.clone() copies the array, so the clone and the original share no storage.
     */
    override fun clone(): ImmutableBitSet = ImmutableBitSetMore(size, value.clone())

    override operator fun get(index: Int): Boolean {
        if (index < 0 || index >= size) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
        // The word is index / 64 and the bit is index % 64; for example, index 130 reads bit 2 of
        // word 2.
        return (value[index / 64] and (1L shl index % 64)) != 0L
    }

    override fun toString(): String {
        return super.toString(value)
    }
}
