/*
 * A bit set of at most 64 bits, held in the single word f1. The or and and operations return new
 * instances, and get checks the range against size before it tests a bit.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

/**
 * 不超过 64 位的只读位集，位存于一个 Long
 */
internal class ImmutableBitSetOne(size: Int, val f1: Long) : ImmutableBitSet(size), IImmutableBitSet {
    override fun isEmpty(): Boolean = f1 == 0L

    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        // Only another ImmutableBitSetOne of the same size is accepted; anything else throws
        // NotSupportedException.
        if (other !is ImmutableBitSetOne || size != other.size) {
            throw NotSupportedException()
        }
        return ImmutableBitSetOne(size, f1 or other.f1)
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetOne || size != other.size) {
            throw NotSupportedException()
        }
        return ImmutableBitSetOne(size, f1 and other.f1)
    }

    override fun clone(): ImmutableBitSet = ImmutableBitSetOne(size, f1)

    override operator fun get(index: Int): Boolean {
        if (index < 0 || index >= size) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
        // Bit positions match indexes directly; for example, index 5 tests the mask 0b100000 in
        // f1.
        return f1 and (1L shl index) != 0L
    }

    override fun toString(): String {
        return super.toString(longArrayOf(f1))
    }
}
