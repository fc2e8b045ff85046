/*
 * Holds a bit set of at most 64 bits in one Long, with bit i stored as 1L shl i. The methods or,
 * and and copyFrom accept only the one-Long kinds and check their type but not their size.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

internal class MutableBitSetOne(size: Int, private var f1: Long) : MutableBitSet(size) {
    override fun isEmpty(): Boolean = f1 == 0L

    override fun or(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne) {
            throw NotSupportedException()
        }
        f1 = f1 or other.f1
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne) {
            throw NotSupportedException()
        }
        f1 = f1 and other.f1
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source is MutableBitSetOne) {
            f1 = source.f1
        } else {
            throw NotSupportedException()
        }
    }

    override operator fun get(index: Int): Boolean {
        if (index < 0 || index >= size) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
        // Infix and binds tighter than !=, so this compares the masked word with zero.
        return f1 and (1L shl index) != 0L
    }

    override fun setTrue(index: Int) {
        // An index out of range fails here with IllegalArgumentException from require, unlike get,
        // which throws the Res error.
        require(index in (0..size-1))
        f1=f1.setTrue(index)
    }

    override fun setFalse(index: Int) {
        require(index in (0..size-1))
        f1=f1.setFalse(index)
    }

    override fun toString(): String {
        val ls = longArrayOf(f1)
        return super.toString(ls)
    }

}
