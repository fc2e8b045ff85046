/*
 * Defines a fixed-size bit set whose bits are packed into 64-bit words, with bit i at position i %
 * 64 of word i / 64. Factories in the companion pick a one-word, two-word or array-backed subclass
 * by size. createWithTrue and createWithFalse first build all-false or all-true words, then
 * range-check the listed indices and flip them. Subclasses supply the set operations and text
 * form, and can reuse the shared toString helper on their words.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.tools.Res

abstract class ImmutableBitSet( size: Int) {
    val size: Int
    init{
        this.size = size
    }

    abstract fun isEmpty() : Boolean
    abstract fun or(other: ImmutableBitSet) : ImmutableBitSet
    abstract fun and(other: ImmutableBitSet) : ImmutableBitSet
    abstract fun clone() : ImmutableBitSet
    abstract override fun toString() : String

    
    /**
     * Lists set positions below size in ascending order; a comma is added only after the opening
     * brace is followed by something, so bits 0 and 3 give {0,3} and no bits give {}.
     */
    protected fun toString( value : LongArray): String {
        val result : StringBuilder = StringBuilder("{")
        
        for (i in (0 until size))
        {
            if (value[i / 64].getBit(i % 64))
            {
                
                if (result.length > 1)
                {
                    result.append(',');
                }
                result.append(i);
            }
        }
        result.append('}');
        return result.toString();
    }

    companion object{
        
        /**
         * Returns an all-false set: one word up to 64 bits, two words up to 128, otherwise (size -
         * 1) / 64 + 1 words, so 129 bits take 3; a negative size throws.
         */
        fun create( size : Int): ImmutableBitSet {
            if (size < 0)
            {
                throw NotSupportedException();
            }
            else if (size <= 64)
            {
                return ImmutableBitSetOne(size, 0);
            }
            else if (size <= 128)
            {
                return ImmutableBitSetTwo(size, 0, 0);
            }
            else
            {
                val value : LongArray =  LongArray((size - 1) / 64 + 1);
                
                for (i in (0 until value.size))
                {
                    value[i] = 0L;
                }
                return ImmutableBitSetMore(size, value);
            }
        }

        
        /**
         * Starts with every bit false, then sets each listed index.
         */
        fun createWithTrue( size : Int, vararg trueArray : Int): ImmutableBitSet {
            return createWithCore(size, trueArray, true);
        }

        
        /**
         * Starts with every bit below size true, then clears each listed index.
         */
        fun createWithFalse( size : Int, vararg falseArray : Int): ImmutableBitSet {
            return createWithCore(size, falseArray, false);
        }

        fun createAlwaysTrue( size : Int) : IImmutableBitSet
        {
            return AlwaysTrueList(size);
        }

        
        /**
         * Checks each index against 0 until size and throws with the index and size, then rewrites
         * word i / 64 through call with bit i % 64; index 70 updates word 1, bit 6.
         */
        private inline fun initValueCore( size : Int,  indexArray : IntArray, value : LongArray,  call : (Long, Int) -> Long)
        {
            
            for (i in indexArray)
            {
                if (!(0 <= i && i < size))
                {
                    throw Res.getRuntimeException(Res.MutableBitSetException_1, i, size);
                }
                value[i/64] = call(value[i/64], i%64);
            }
        }

        
        private fun createWithCore( size : Int,  indexArray : IntArray, boolFlg : Boolean): ImmutableBitSet{
            // Chooses the bit update passed to initValueCore: setting for the true variant,
            // clearing for the false variant.
            val call = if (boolFlg) Long::setTrue else Long::setFalse;
            if (size < 0)
            {
                throw NotSupportedException();
            }
            if (size <= 64)
            {
                
                val value : LongArray
                if (boolFlg)
                {
                    value = LongArray(1)
                    value[0] = 0;
                }
                else
                {
                    value = LongArray(1);
                    // Keeps only the low size bits: size 5 shifts left and back by 59, leaving 31,
                    // which is five ones.
                    value[0] = (-1L shl (64 - size)).ushr(64 - size);
                }
                initValueCore(size, indexArray, value, call);
                return ImmutableBitSetOne(size, value[0]);
            }
            else if (size <= 128)
            {
                val value : LongArray
                if (boolFlg)
                {
                    value = LongArray(2);
                    value[0] = 0;
                    value[1] = 0;
                }
                else
                {
                    value = LongArray(2);
                    value[0] = -1;
                    // The shift count 64 - size is negative here, and Kotlin uses only its low six
                    // bits, so it acts as 128 - size: size 100 shifts by 28 and leaves 36 low
                    // ones.
                    value[1] = (-1L shl (64 - size)).ushr(64 - size);
                }
                initValueCore(size, indexArray, value, call);
                return ImmutableBitSetTwo(size, value[0], value[1]);
            }
            else
            {
                val value : LongArray =  LongArray((size - 1) / 64 + 1);
                for (i in value.indices)
                {
                    value[i] = if (boolFlg) 0 else -1;
                }
                if(!boolFlg){
                    // When size is a multiple of 64, blankSize is 64, which shifts as 0 and leaves
                    // the last word all ones; size 130 gives 62 and leaves two low ones.
                    val blankSize = 64 - size % 64;
                    value[value.count() - 1] = (-1L shl blankSize) ushr blankSize;
                }
                initValueCore(size, indexArray, value, call);
                return ImmutableBitSetMore(size, value);
            }

        }
    }
}
