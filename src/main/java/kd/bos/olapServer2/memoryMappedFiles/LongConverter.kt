/*
 * Turns a member combination, one member position per dimension, into a mixed-radix Long and back
 * again. Dimensions with a single member are stored as fixed values and use no digit. Every other
 * dimension gets a MemberMap that turns its positions into a digit from 0 to maxValue-1, with a
 * carry equal to the product of the earlier ranges. toX adds up digit × carry, and toY takes the
 * digits back off starting from the last dimension.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger
import java.util.Arrays

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.common.NotSupportedException

/**
 * 维度成员组合（每个维度的成员位置）与Long的相互转换，与BigIntegerConverter的编码相同
 * 只有一个成员的维度不参与编码；maxValue小于Long.MAX_VALUE时才可使用
 */
class LongConverter(dimensionInfo: Array<IntArray>) : ILongConverter<IntArray> {
    private val fixedMembers: IntArray
    private val mappings: Array<MemberMap>

    // 编码值的个数（各参与编码维度取值个数的乘积）
    val maxValue: BigInteger
        get() {
            // Computed in BigInteger, so a product past the Long range is reported exactly and
            // does not wrap.
            var carry: BigInteger = BigInteger.ONE
            for (mapping in mappings) {
                carry = carry.multiply(BigInteger.valueOf(mapping.maxValue.toLong()))
            }
            return carry
        }

    /**
     * BigInteger.toLong keeps only the low 64 bits, so this equals maxValue only while maxValue
     * fits in a Long.
     */
    override val max: Long
        get() = maxValue.toLong()

    override fun toX(y: IntArray): Long {
        var result = 0L
        for (mapping in mappings) {
            // Example: two dimensions with ranges 3 and 5 have carries 1 and 3, so positions (2,
            // 4) encode to 2×1 + 4×3 = 14. Entries of y for fixed dimensions are not read.
            result += mapping.carry * mapping.memberToValue(y[mapping.dimensionPosition])
        }
        return result
    }

    override fun toY(x: Long): IntArray {
        // Starting from the fixed members fills in the single-member dimensions, which toX never
        // encoded.
        val data: IntArray = fixedMembers.copyOf()
        var rest = x
        // Decoding 14 with carries 1 and 3: 14/3 gives digit 4 and leaves 2, then 2/1 gives digit
        // 2, which restores (2, 4).
        for (i in mappings.size - 1 downTo 0) {
            val mapping = mappings[i]
            val value = rest / mapping.carry
            rest %= mapping.carry
            data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt())
        }
        return data
    }

    private class MemberMap(val dimensionPosition: Int, members: IntArray) {
        val mapping: IntArray
        val maxValue: Int
        var carry: Long = 1L

        init {
            val max: Int = members.maxOrNull() ?: 0
            // 稀疏的成员按排序后的位置编码，否则成员位置就是编码值
            if (members.size <= 64 && max >= 1024 || members.size <= 32 && max >= 128 || members.size <= 4 && max >= 32) {
                this.mapping = members.copyOf()
                Arrays.sort(this.mapping)
                this.maxValue = members.size
            } else {
                this.mapping = IntArray(0)
                // Dense case: the digit is the position itself, so members {0, 1, 2} give a range
                // of 3.
                this.maxValue = max + 1
            }
        }

        fun memberToValue(memberPosition: Int): Int {
            if (mapping.isEmpty()) {
                return memberPosition
            }
            val index: Int = Arrays.binarySearch(mapping, memberPosition)
            // A position that is not in the sparse list fails with IllegalArgumentException.
            require(index >= 0)
            return index
        }

        fun valueToMember(value: Int): Int {
            return if (mapping.isEmpty()) value else mapping[value]
        }
    }

    init {
        val list: MutableList<MemberMap> = ArrayList()
        fixedMembers = IntArray(dimensionInfo.size)
        for (i in dimensionInfo.indices) {
            val dim = dimensionInfo[i]
            // A dimension with no members has no valid combination, so it is rejected.
            if (dim.isEmpty()) {
                throw NotSupportedException()
            } else if (dim.size == 1) {
                fixedMembers[i] = dim[0]
            } else {
                list.add(MemberMap(i, dim))
            }
        }
        mappings = list.toTypedArray()
        // 每个维度的进位是它之前各维度取值个数的乘积（溢出时maxValue不小于Long.MAX_VALUE，不应使用本转换）
        var carry = 1L
        for (mapping in mappings) {
            mapping.carry = carry
            carry *= mapping.maxValue
        }
    }
}
