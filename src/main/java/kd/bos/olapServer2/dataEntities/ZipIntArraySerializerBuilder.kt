/*
 * Lays out a sequence of small non-negative ints, normally one member position per cube dimension,
 * as a bit-packed run across an IntArray. It returns one ZipIntSerializer per field. Each add
 * appends a field at the current bit offset and advances the offset by that field's width. Fields
 * whose value is known in advance take no bits and are kept as fixed values. build returns the
 * serializers in add order, and getZipIntArraySize turns their total width into the number of ints
 * a data array needs.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

class ZipIntArraySerializerBuilder {
    private val _serializers: MutableList<ZipIntSerializer>

    private var _offset: Int = 0

    constructor() {
        _serializers = ArrayList<ZipIntSerializer>()
    }

    /** 如果确定当前维度成员有且只有一个位置， 求对该维度存储可省略  */
    fun addFixedMember(member: Member) {
        addFixedValue(member.position)
    }

    private fun addFixedValue(fixedValue: Int) {
        require(fixedValue >= 0)
        _serializers.add(ZipIntSerializer.createByFix(fixedValue))
    }

    /** 添加一个维度  */
    fun add(dimension: Dimension) {
        // A dimension with one real member always maps to that member's position, so it costs no
        // bits and leaves the offset unchanged.
        if (dimension.members.realCount == 1) {
            addFixedMember(dimension.members.first())
            return
        }

        // nextUnusedPosition works as an exclusive bound: with positions 0 to 4 the next unused
        // position is 5, which needs 3 bits.
        val serializer = buildZipIntSerializer(dimension.members.nextUnusedPosition, _offset)
        _serializers.add(serializer)
        _offset += serializer.bitCount
    }

    fun add(maxValues: IntArray) {
        for (maxValue in maxValues) {
            val result = buildZipIntSerializer(maxValue, _offset)
            _serializers.add(result)
            _offset += result.bitCount
        }
    }

    fun build(): Array<ZipIntSerializer> {
        return _serializers.toTypedArray<ZipIntSerializer>()
    }

    /** 按最大值和起始bit位置，创建占一个或跨两个int的序列化器  */
    private fun buildZipIntSerializer(maxValue: Int, offset: Int): ZipIntSerializer {
        require(maxValue > 0)
        require(offset >= 0)

        // A bound of 1 allows only the value 0, so the field becomes a fixed 0 that uses no bits.
        val bitCount = if (maxValue == 1) 0 else getNeedBitCount(maxValue)
        if (bitCount == 0) {
            return ZipIntSerializer.createByFix(0)
        }

        val firstDataIndex = offset / 32
        val firstBitOffset = offset % 32
        // The field fits in the current int when its bits end at or before bit 32. For example,
        // offset 20 with 12 bits fits, but offset 30 with 3 bits does not.
        if (32 - firstBitOffset - bitCount >= 0) {
            // Builds a mask of the low bitCount bits, so 3 bits gives 7.
            val firstMark = (-1 shl bitCount).inv()
            return ZipIntSerializer.createByOne(
                bitCount,
                firstDataIndex,
                firstBitOffset,
                firstMark)
        }

        val twoDataIndex = firstDataIndex + 1
        // These are the bits that fit in the first int, and the rest spill into the next one. For
        // offset 30 and 3 bits, 2 bits stay and the second mask keeps 1 bit.
        val twoShrCount = 32 - firstBitOffset
        val twoMark = (-1 shl (bitCount - twoShrCount)).inv()
        return ZipIntSerializer.createByTwo(
            bitCount,
            firstDataIndex,
            firstBitOffset,
            twoDataIndex,
            twoShrCount,
            twoMark)
    }

    companion object {
        fun getZipIntArraySize(serializers: Array<ZipIntSerializer>): Int {
            var result = 0
            for (elem in serializers) {
                result += elem.bitCount
            }
            // Rounds the total bit count up to whole ints: 40 bits gives 2 and 32 gives 1. With no
            // bits at all, truncating division still yields 1.
            return ((result - 1) / 32) + 1
        }

        /** 为立方体的全部维度创建序列化器  */
        fun createSerializer(cube: Cube): Array<ZipIntSerializer> {
            // Produces one serializer per dimension in the iteration order of cube.dimensions.
            val builder = ZipIntArraySerializerBuilder()
            for (dim in cube.dimensions) {
                builder.add(dim)
            }
            return builder.build()
        }

        /** 求紧凑存储表达maxValue范围内所有数所需要的bit位个数  */
        private fun getNeedBitCount(maxValue: Int): Int {
            var tmp = 1
            // Finds the smallest i with 2^i >= maxValue, so every value from 0 to maxValue-1 fits.
            // For example, 5 gives 3 and 4 gives 2. A bound above 2^30 throws.
            for (i in 1..30) {
                tmp = tmp * 2
                if (tmp >= maxValue) {
                    return i
                }
            }
            throw Res.getNotSupportedException(Res.ZipIntSerializerException_1, maxValue)
        }
    }
}
