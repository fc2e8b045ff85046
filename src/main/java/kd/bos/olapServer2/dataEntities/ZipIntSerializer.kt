/*
 * Describes where one packed field sits in an IntArray and moves a value into and out of that
 * slot. A field takes one of three forms. It can be fixed, using no bits, so decode returns the
 * stored constant. It can sit in one int at a bit offset. Or it can be split, with its low part at
 * the top of one int and the rest at the bottom of the next. Instances come only from the three
 * factory methods, which take precomputed offsets and masks.
 */
package kd.bos.olapServer2.dataEntities

/**
 * 存在一个数组中将指定一些int类型的数字紧凑地存储，处理过程中将使用int[] data当做一个整体。
 * 一个数字最多会跨32位（int的最大是31位），最多也就只用到两个int。
 */
class ZipIntSerializer private constructor(
    val bitCount: Int,
    private val fixedValue: Int,
    val firstDataIndex: Int,
    private val firstBitOffset: Int,
    private val firstMark: Int,
    val secondDataIndex: Int,
    private val secondShrCount: Int,
    private val secondMark: Int,
) {

    fun encode(data: IntArray, value: Int) {
        if (bitCount == 0) {
            // A fixed field stores nothing, so a value other than the fixed one throws
            // IllegalArgumentException.
            require(value == fixedValue)
            return
        }

        //value在该位置是 0 0 0 1 1 1，data中原值该对应位上一定是 0 0 0 0 0 1不能同时出现 1 1 即不会有位置冲突
        data[firstDataIndex] = (value shl firstBitOffset) or data[firstDataIndex]     //data的firstBitOffset位置以后的位必须全是0
        // Bits shifted past bit 31 on the line above are dropped. The spill assignment replaces
        // the whole next int, so fields must be encoded into a zeroed array in ascending bit
        // order, or later fields lose their bits.
        if (secondDataIndex >= 0) {
            data[secondDataIndex] = value shr secondShrCount
        }
    }

    fun decode(data: IntArray): Int {
        if (bitCount == 0) {
            return fixedValue
        }

        if (secondDataIndex < 0) {
            // The arithmetic shift can copy the sign bit down, and the mask removes it along with
            // any higher fields.
            return (data[firstDataIndex] shr firstBitOffset) and firstMark
        } else {
            // ushr zero-fills, so the first part needs no mask. For example, with offset 30, 3
            // bits and value 5, the first int holds 01 in its top bits and the next int holds 1,
            // so decode gives 1 or (1 shl 2), which is 5.
            return (data[firstDataIndex] ushr firstBitOffset) or ((data[secondDataIndex] and secondMark) shl secondShrCount)
        }
    }

    companion object {
        fun createByOne(
            bitCount: Int,
            firstDataIndex: Int,
            firstBitOffset: Int,
            firstMark: Int,
        ): ZipIntSerializer {
            // A second index of -1 tells encode and decode that the field sits in a single int.
            return ZipIntSerializer(
                bitCount,
                -1,
                firstDataIndex,
                firstBitOffset,
                firstMark,
                -1,
                0,
                0
            )
        }

        fun createByTwo(
            bitCount: Int,
            firstDataIndex: Int,
            firstBitOffset: Int,
            twoDataIndex: Int,
            twoShrCount: Int,
            twoMark: Int
        ): ZipIntSerializer {
            // firstMark is left at 0 because the split decode path does not mask the first int.
            return ZipIntSerializer(
                bitCount,
                -1,
                firstDataIndex,
                firstBitOffset,
                0,
                twoDataIndex,
                twoShrCount,
                twoMark
            )
        }

        fun createByFix(fixedValue: Int): ZipIntSerializer {
            // bitCount 0 is the flag that encode and decode test first, so the index fields of a
            // fixed field are never read.
            return ZipIntSerializer(
                0,
                fixedValue,
                -1,
                0,
                0,
                -1,
                0,
                0
            )
        }
    }
}
