/*
 * Describes an override over a cube's dimensions: for each dimension index it gives a member
 * position to force, or a negative value to leave that dimension alone. The companion splits one
 * override unit into a dimension and member pair or a lone member name. toString renders every
 * dimension's value, adding the member name where a position is set.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

abstract class OverrideData : IDimensionFilterCollection {
    /**
     * 拆分覆盖单元：含 "@" 时按 "@" 拆分（最多两段，左段为空时只取右段），
     * 否则按 "." 拆分为 维度.成员
     */
    companion object {
        fun parseSplitData(unit: String): List<String> {
            return if (unit.contains("@")) {
                // Splitting is done on the trimmed text: "Account@Cash" gives [Account, Cash],
                // "@Cash" gives [Cash], and "a@b@c" or a missing right side throws.
                val data = unit.trim().split("@")
                if (data.size > 2) {
                    throw Res.getRuntimeException(Res.OverrideDataException_2, unit)
                }
                if (data[0].isNullOrEmpty()) {
                    if (data[1].isNullOrEmpty()) {
                        throw Res.getRuntimeException(Res.OverrideDataException_2, unit)
                    }
                    arrayListOf(data[1])
                } else {
                    if (data[1].isNullOrEmpty()) {
                        throw Res.getRuntimeException(Res.OverrideDataException_2, unit)
                    }
                    data
                }
            } else {
                // Without "@", the unit is split on every dot and the number of parts is not
                // checked here.
                unit.trim().split(".")
            }
        }
    }

    /**
     * 获取每个维度的覆盖成员索引
     * @param dimensionIndex 维度序号
     * @return 成员索引，不覆盖时为负数
     */
    abstract operator fun get(dimensionIndex: Int): Int

    /**
     * 原始立方体的维度集合
     */
    abstract val dimensions: DimensionCollection

    /**
     * 恒为所有维度的个数
     */
    abstract val count: Int

    /**
     * 待覆盖的维度数量
     */
    abstract val overrideCount: Int

    /**
     * 创建维度分组标签
     */
    abstract fun createOverrideDimensionGroup(): OverrideDimensionGroup

    private fun getWithMemberName(index: Int): String {
        val memberPosition = get(index)
        // A non-negative position is shown as "3(Name)" by looking it up in that dimension's
        // members, and a negative one as the bare number.
        return if (memberPosition >= 0) {
            "$memberPosition(" + dimensions[index].members[memberPosition].name + ")"
        } else memberPosition.toString()
    }

    override fun toString(): String {
        // The capacity is only a starting estimate. Index 0 is read before the loop, so count must
        // be at least one.
        val buffer = StringBuilder(count * 3 + 2)
        buffer.append("[").append(getWithMemberName(0))
        for (i in 1 until count) {
            buffer.append(", ").append(getWithMemberName(i))
        }
        buffer.append("]")
        return buffer.toString()
    }
}
