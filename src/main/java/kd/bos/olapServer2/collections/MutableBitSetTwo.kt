/*
 * Holds a bit set of 65 to 128 bits in two Longs: f1 carries indices 0 to 63, and f2 carries 64 up
 * to size, shifted down by 64. Bulk operations accept only the two-Long kinds and act on both
 * words.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

internal class MutableBitSetTwo(size: Int, private var f1: Long, private var f2: Long) : MutableBitSet(size) {
    override fun isEmpty(): Boolean = f1 == 0L && f2 == 0L

    override fun or(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 or other.f1
        f2 = f2 or other.f2
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetTwo) {
            throw NotSupportedException()
        }
        f1 = f1 and other.f1
        f2 = f2 and other.f2
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source is MutableBitSetTwo) {
            f1 = source.f1
            f2 = source.f2
        } else {
            throw NotSupportedException()
        }
    }
    override operator fun get(index: Int): Boolean {
        // Index 70 tests bit 6 of f2; a negative index matches neither branch and throws the Res
        // error.
        if(index>=0&&index<64){
            return f1 and (1L shl index) != 0L
        }else{
            if (index>=64&&index < size) {
                return f2 and (1L shl (index-64)) != 0L
            } else {
                throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
            }
        }

    }
    override fun setTrue(index: Int) {
        // require rejects an index out of range first, so the split below only picks the word;
        // index 100 sets bit 36 of f2.
        require(index in (0..size-1))
        if(index<64){
            f1=f1.setTrue(index)
        }else{
            f2=f2.setTrue(index-64)
        }
    }

    override fun setFalse(index: Int) {
        require(index in (0..size-1))
        if(index<64){
            f1=f1.setFalse(index)
        }else{
            f2=f2.setFalse(index-64)
        }
    }

    override fun toString(): String {
        val ls = longArrayOf(f1, f2)
        return super.toString(ls)
    }
}
