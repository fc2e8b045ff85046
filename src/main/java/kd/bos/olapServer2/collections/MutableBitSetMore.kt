/*
 * Stores a bit set of any size as an array of 64-bit words, with bit i in word i/64 at position
 * i%64. Bulk operations work word by word and accept only the same storage kind of equal size. Any
 * other argument makes them throw NotSupportedException.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

internal class MutableBitSetMore(size: Int,private var value:LongArray) : MutableBitSet(size) {
    override fun isEmpty(): Boolean {
        return value.all { it==0L }
    }

    override fun or(other: ImmutableBitSet) {
        // Reads other.value at the same word indices, which is why the sizes must match.
        if(other !is ImmutableBitSetMore||size!=other.size){
            throw NotSupportedException()
        }
        for( i in value.indices){
            value[i]=value[i] or other.value[i]
        }
    }

    override fun and(other: ImmutableBitSet) {
        if(other !is ImmutableBitSetMore||size!=other.size){
            throw NotSupportedException()
        }
        for( i in value.indices){
            value[i]=value[i] and other.value[i]
        }
    }

    /**
     * Copies into the existing array rather than sharing the source's, so later changes to either
     * set stay separate.
     */
    override fun copyFrom(source: MutableBitSet) {
        if(source !is MutableBitSetMore||size!=source.size){
            throw NotSupportedException()
        }
        for( i in value.indices){
            value[i]=source.value[i]
        }
    }

    /**
     * Index 130 reads word 2, bit 2; an index outside 0 until size throws the Res error before any
     * array access.
     */
    override operator fun get(index: Int): Boolean {
        if (index < 0 || index >= size) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
        return (value[index / 64] and (1L shl index % 64)) != 0L
    }
    override fun setTrue(index: Int) {
        if (index < 0 || index >= size) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
        value[index / 64]= value[index/64].setTrue(index%64)
    }

    override fun setFalse(index: Int) {
        if (index < 0 || index >= size) {
            throw Res.getRuntimeException(Res.MutableBitSetException_1, index, this.size)
        }
        value[index / 64]= value[index/64].setFalse(index%64)
    }

    override fun toString(): String {
        return super.toString(value)
    }
}
