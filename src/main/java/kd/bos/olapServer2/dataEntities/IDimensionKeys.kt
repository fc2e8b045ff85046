/*
 * Exposes one member position per dimension, plus default equality and a Long hash that
 * implementers such as DimensionKeysBase build on.
 */
package kd.bos.olapServer2.dataEntities

interface IDimensionKeys
{
    val count:Int
    operator fun get(dimensionIndex:Int):Int

    val array:IntArray

    fun equals2(other:IDimensionKeys):Boolean
    {
        return IDimensionKeys.equals(this,other)
    }

    fun hashCode2():Long
    {
        return IDimensionKeys.getHashCode(this)
    }

    companion object
    {
        fun equals(x:IDimensionKeys, y:IDimensionKeys):Boolean{
            val size= x.count
            // Key sets of different lengths are never equal.
            if(y.count!= size) return false

            for(i in 0 until size)
            {
                if(x.get(i)!= y.get(i)) return false
            }
            return true
        }

        fun getHashCode(values:IDimensionKeys):Long
        {
            var result=1L
            val count = values.count
            for(i in  0 until count)
            {
                val memberId =  values.get(i)
                // Zero positions are left out of the hash, so [0,5] and [5] hash alike even though
                // they are not equal.
                if(memberId!=0)
                {
                 // This is a multiply-accumulate that wraps on Long overflow, so [3,7] gives (1 *
                 // k + 3) * k + 7 for the constant k.
                 result = 909_090_909_090_909_091L * result + memberId
                }
            }
            return result
        }
    }
}
