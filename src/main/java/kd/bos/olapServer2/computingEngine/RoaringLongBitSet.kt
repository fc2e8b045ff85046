/*
 * Stores a set of dimension-key combinations by encoding each combination as one long and keeping
 * those longs in a 64-bit Roaring bitmap. The constructor maps each dimension's member ids to
 * their list positions and builds mixed-radix place values. dimensionKeysToNumber turns a key into
 * its number, and contains and getOrPut test for that number or add it.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigInteger

import kd.bos.olapServer2.collections.IMutableSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.tools.Res

import org.roaringbitmap.longlong.Roaring64NavigableMap

class RoaringLongBitSet(dimensionInfo: Array<List<Int>>) : IMutableSet<IDimensionKeys> {
    private val roar = Roaring64NavigableMap()
    private val _dimensionInfo = Array(dimensionInfo.size) { kotlin.collections.HashMap<Int, Int>() }
    private val _carryArray: LongArray

    /**
     * Example: member lists of sizes 3 and 4 give carries [1, 3], so a key at positions 2 and 1
     * encodes as 2*1 + 1*3 = 5, and all 12 combinations map to 0..11. A member id that is absent
     * from its dimension's map makes getValue throw.
     */
    private fun dimensionKeysToNumber(dimensionKeys: IDimensionKeys): Long {
        require(dimensionKeys.count == _carryArray.size)
        var result = 0L
        (0 until dimensionKeys.count).forEach { i ->
            result += _dimensionInfo[i].getValue(dimensionKeys[i]).toLong() * _carryArray[i]
        }
        return result
    }

    init {
        _carryArray = LongArray(dimensionInfo.size)
        var count = BigInteger.ONE
        dimensionInfo.forEachIndexed { i, dimension ->
            dimension.forEachIndexed { j, member ->
                _dimensionInfo[i][member] = j
            }
            if (i == 0) {
                _carryArray[i] = 1L
            } else {
                _carryArray[i] = _dimensionInfo[i - 1].size.toLong() * _carryArray[i - 1]
            }
            count *= BigInteger.valueOf(_dimensionInfo[i].size.toLong())
        }

        // The product of all dimension sizes must fit in a long, so the largest encoded number
        // cannot overflow.
        if (count > BigInteger.valueOf(Long.MAX_VALUE)) {
            throw Res.getNotSupportedException(Res.RoaringLongBitSetException_1, count, Long.MAX_VALUE)
        }
    }

    /**
     * Returns true if the key was already present, or false after adding it.
     */
    override fun getOrPut(key: IDimensionKeys): Boolean {
        if (contains(key)) {
            return true
        } else {
            roar.add(dimensionKeysToNumber(key))
            return false
        }
    }

    override fun contains(key: IDimensionKeys): Boolean {
        return roar.contains(dimensionKeysToNumber(key))
    }
}
