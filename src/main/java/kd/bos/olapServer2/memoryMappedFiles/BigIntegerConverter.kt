/*
 * Packs a tuple of dimension member positions into a single BigInteger and unpacks it again,
 * treating the tuple as a mixed-radix number. The init block splits the dimensions into two
 * groups: single-member dimensions keep their member in fixedMembers, and every other dimension is
 * wrapped in a MemberMap whose carry is its place weight. toX sums each mapped digit times its
 * carry. toY peels the digits off from the highest carry down and fills the fixed positions from a
 * copy of fixedMembers. Example with dimensions [0,1,2], [5] and [0,1]: toX([2,5,1]) is 2 + 3*1 =
 * 5, and toY(5) returns [2,5,1].
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger
import java.util.Arrays

import kd.bos.olapServer2.collections.IConverter
import kd.bos.olapServer2.common.NotSupportedException

class BigIntegerConverter(dimensionInfo: Array<IntArray>) :
    IConverter<BigInteger, IntArray> {
    private val fixedMembers: IntArray
    private val mappings: Array<MemberMap>
    /**
     * Product of all maxValues, recomputed on each read. toX results lie in 0 until this value,
     * and it is 1 when no dimension has more than one member.
     */
    val maxValue: BigInteger
        get() {
            var carry: BigInteger = BigInteger.ONE
            for (mapping in mappings) {
                carry = carry.multiply(BigInteger.valueOf(mapping.maxValue.toLong()))
            }
            return carry
        }

    private fun createDimensionKeys(): IntArray {
        return fixedMembers.copyOf()
    }

    /**
     * Positions of single-member dimensions in y are never read here.
     */
    override fun toX(y: IntArray): BigInteger {
        var result: BigInteger = BigInteger.ZERO
        var mapping: MemberMap
        if (mappings.isNotEmpty()) {
            mapping = mappings[0]
            result =
                BigInteger.valueOf(mapping.memberToValue(y[mapping.dimensionPosition]).toLong())
            for (i in 1 until mappings.size) {
                mapping = mappings[i]
                val value: Int = mapping.memberToValue(y[mapping.dimensionPosition])
                result = result.add(mapping.carry.multiply(BigInteger.valueOf(value.toLong())))
            }
        }
        return result
    }

    override fun toY(x: BigInteger): IntArray {
        val data: IntArray = createDimensionKeys()
        if (mappings.isNotEmpty()) {
            var mapping: MemberMap
            var value: BigInteger
            var pre: BigInteger
            var carry: BigInteger
            // The highest digit is x divided by the last carry. Each lower digit is the remainder
            // by the previous carry, divided by its own carry.
            mapping = mappings[mappings.size - 1]
            pre = mapping.carry
            value = x.divide(pre)
            data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt())
            for (i in mappings.size - 2 downTo 0) {
                mapping = mappings[i]
                carry = mapping.carry
                value = x.remainder(pre).divide(carry)
                data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt())
                pre = carry
            }
        }
        return data
    }

    /**
     * Turns one dimension's member positions into digit values: the digit is either the member
     * itself or, for sparse sets, the member's index among the sorted members.
     */
    private class MemberMap(dimensionPosition: Int, members: IntArray) {
        val dimensionPosition: Int
        val mapping: IntArray
        val maxValue: Int
        var carry: BigInteger = BigInteger.ONE
        fun memberToValue(memberPosition: Int): Int {
            if (mapping.isEmpty()) {
                return memberPosition
            }
            // Short mappings are scanned linearly, while longer ones use binary search, which
            // works because the mapping copy is sorted. A member that is not found throws
            // IllegalArgumentException.
            if (mapping.size < 16) {
                for (i in mapping.indices) {
                    if (mapping[i] == memberPosition) {
                        return i
                    }
                }
                throw IllegalArgumentException("Failed requirement.")
            } else {
                val index: Int = Arrays.binarySearch(mapping, memberPosition)
                if (index < 0) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                return index
            }
        }

        fun valueToMember(value: Int): Int {
            return if (mapping.isEmpty()) value else mapping[value]
        }

        override fun toString(): String {
            return "{pos:" + dimensionPosition + ", max:" + maxValue + ", mapping:" + mapping
        }

        init {
            val max: Int = members.maxOrNull() ?: 0
            this.dimensionPosition = dimensionPosition
            // Sparse members are mapped to their sorted positions; otherwise the member itself is the value
            if (members.size <= 64 && max >= 1024 || members.size <= 32 && max >= 128 || members.size <= 4 && max >= 32) {
                this.mapping = members.copyOf()
                Arrays.sort(this.mapping)
                this.maxValue = members.size
            } else {
                this.mapping = IntArray(0)
                this.maxValue = max + 1
            }
        }
    }

    init {
        val list: MutableList<MemberMap> = ArrayList()
        fixedMembers = IntArray(dimensionInfo.size)
        var dim: IntArray
        for (i in dimensionInfo.indices) {
            dim = dimensionInfo[i]
            // A dimension with no members is rejected with NotSupportedException.
            if (dim.isEmpty()) {
                throw NotSupportedException()
            } else if (dim.size == 1) fixedMembers[i] = dim[0] else list.add(MemberMap(i, dim))
        }
        mappings = list.toTypedArray()
        // Each mapping's carry is the product of the max values of the mappings before it
        var carry: BigInteger = BigInteger.ONE
        for (mapping in mappings) {
            mapping.carry = carry
            carry = carry.multiply(BigInteger.valueOf(mapping.maxValue.toLong()))
        }
    }
}
