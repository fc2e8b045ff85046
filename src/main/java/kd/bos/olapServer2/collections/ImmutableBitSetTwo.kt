/*
 * A bit set of 65 to 128 bits, split across the two words f1 and f2. Combining works field by
 * field and always produces a new instance.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

/**
 * 65 到 128 位的只读位集，前 64 位存于 f1，其余存于 f2
 */
internal class ImmutableBitSetTwo(size: Int, val f1: Long, val f2: Long) : ImmutableBitSet(size), IImmutableBitSet {
    override fun isEmpty(): Boolean = f1 == 0L && f2 == 0L

    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        // Both operands must be ImmutableBitSetTwo of the same size; otherwise
        // NotSupportedException is thrown.
        if (other !is ImmutableBitSetTwo || size != other.size) {
            throw NotSupportedException()
        }
        return ImmutableBitSetTwo(size, f1 or other.f1, f2 or other.f2)
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        if (other !is ImmutableBitSetTwo || size != other.size) {
            throw NotSupportedException()
        }
        return ImmutableBitSetTwo(size, f1 and other.f1, f2 and other.f2)
    }

    override fun clone(): ImmutableBitSet = ImmutableBitSetTwo(size, f1, f2)

    override operator fun get(index: Int): Boolean {
        if (index < 0 || index >= size) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
        // Indexes from 64 upward are rebased into f2; for example, index 70 tests bit 6 of f2.
        return if (index < 64) f1 and (1L shl index) != 0L else f2 and (1L shl (index - 64)) != 0L
    }

    override fun toString(): String {
        return super.toString(longArrayOf(f1, f2))
    }
}
