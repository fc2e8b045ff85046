/*
 * Wraps an int array as a hash key with value equality, using only its first count entries. create
 * takes, from an override row, the members of the dimensions listed in a group, so rows that share
 * those members produce equal keys.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.tools.Res

class IntArrayKey(val data: IntArray, var count: Int)
{
    constructor(data: IntArray) : this(data, data.size)


    operator fun get(index: Int): Int
    {
        if (index in 0 until count)
        {
            return data[index]
        }

        // Indexes at or beyond count throw even when data is longer.
        throw Res.getArrayIndexOutOfBoundsException(Res.IntArrayKeyException_1, count)
    }


    override operator fun equals(other: Any?): Boolean
    {
        if (other == null || other !is IntArrayKey) return false


        val thisData = data
        val thisSize = count

        val otherData = other.data
        val otherSize = other.count

        if (thisSize != otherSize)
        {
            return false
        }

        // Fast path for one-element keys; hashCode mirrors it, since 31 + x equals the loop's 1*31
        // + x.
        if (thisSize == 1)
        {
            return thisData[0] == otherData[0]
        }

        var index = 0

        while (index < thisSize)
        {
            if (thisData[index] != otherData[index])
            {
                return false
            }

            index++
        }

        return true
    }


    override fun hashCode(): Int
    {
        val thisData = data
        val thisSize = count

        if (thisSize == 1)
        {
            return 31 + thisData[0]
        }

        var result = 1

        require(thisSize <= thisData.size)

        var index = 0

        while (index < thisSize)
        {
            // Example: [2,5] gives (1*31+2)*31+5 = 1028.
            result = result * 31 + thisData[index]
            index++
        }

        return result
    }


    operator fun iterator(): IntIterator
    {
        return object : IntIterator()
        {
            var index = 0


            override fun hasNext(): Boolean
            {
                // Iteration stops at count, not at data.size.
                return index < count
            }


            override fun nextInt(): Int
            {
                val re = data[index]
                index++

                return re
            }
        }
    }


    companion object
    {
        fun create(data: OverrideData, group: OverrideDimensionGroup): IntArrayKey
        {
            // The key length is group.overrideCount, with one slot for each
            // overrideDimensionIndexes entry.
            val mList = IntArray(group.overrideCount)
            val overrideDimensionIndexes = group.overrideDimensionIndexes

            for (i in overrideDimensionIndexes.indices)
            {
                mList[i] = data[overrideDimensionIndexes[i]]
            }

            return IntArrayKey(mList)
        }
    }
}
