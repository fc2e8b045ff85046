/*
 * Given a factor row, the unit's target and the factor's own override, it fills one coordinate
 * array. It returns either a single TargetKey or an iterator over expanded combinations produced
 * through IntArraySequenceBuilder. The member positions for an expanded dimension are computed
 * once and cached in scopeMembers, since the cube and filter are fixed at construction.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

/**
 * 由因子所在的行构建依赖它的目标坐标：
 * 目标覆盖的维度取目标的成员；因子覆盖而目标不覆盖的维度，目标可以是计算范围内该维度的任一成员（逐个展开）；
 * 其余维度与因子所在的行相同。
 * 计算范围：过滤器中有该维度时为过滤的成员，否则为该维度的全部存储成员。
 */
class ComputingTargetKeyBuilder(private val cube: Cube, private val filter: DimensionFilterCollection) {

    private val dimensionCount = cube.dimensions.count

    // 各维度展开时的成员位置，按需创建
    private val scopeMembers = arrayOfNulls<IntArray>(dimensionCount)

    /**
     * @param baseRowKey 因子所在的行
     * @param target 计算单元的目标
     * @param factorData 与该行匹配的因子
     * @return 目标坐标的迭代器，每个坐标都是新建的对象
     */
    fun buildTargetKey(baseRowKey: IDimensionKeys, target: OverrideData, factorData: OverrideData): IReferenceIterator<out IDimensionKeys> {
        // For each dimension, a target member (index >= 0) takes priority; otherwise a
        // factor-covered dimension is marked -1 for expansion; otherwise the base row's member is
        // kept. Example: target [-1, 3, -1], factor [2, -1, -1] and row [5, 6, 7] give [-1, 3, 7],
        // with one dimension to expand.
        val data = IntArray(dimensionCount)
        var expandCount = 0
        for (i in 0 until dimensionCount) {
            val targetIndex = target[i]
            if (targetIndex >= 0) {
                data[i] = targetIndex
            } else if (factorData[i] >= 0) {
                data[i] = -1
                expandCount++
            } else {
                data[i] = baseRowKey[i]
            }
        }

        if (expandCount == 0) {
            return TargetKey(cube, data)
        }

        // data is handed to the builder and shared with the resulting sequence. ExpandedTargetKeys
        // clones it for every key it emits, so later steps do not alter keys that were already
        // returned.
        val builder = IntArraySequenceBuilder(data)
        for (i in 0 until dimensionCount) {
            if (data[i] == -1) {
                val members = getScopeMembers(i)
                // An empty scope in any expanded dimension means no combination can exist, so the
                // whole result is empty.
                if (members.isEmpty()) {
                    return EmptyTargetKeys
                }
                builder.setArrayValue(i, members)
            }
        }
        return ExpandedTargetKeys(data, builder.build())
    }

    private fun getScopeMembers(dimensionIndex: Int): IntArray {
        // The cached lists are never cleared. A filtered dimension uses the filter's member
        // positions; otherwise only the dimension's stored members are used.
        var members = scopeMembers[dimensionIndex]
        if (members == null) {
            val dimFilter = filter.getByDimensionPosition(dimensionIndex)
            members = if (dimFilter != null) {
                dimFilter.members.map { it.position }.toIntArray()
            } else {
                cube.dimensions[dimensionIndex].members.filter { it.storageType.isStored }.map { it.position }.toIntArray()
            }
            scopeMembers[dimensionIndex] = members
        }
        return members
    }

    private inner class ExpandedTargetKeys(private val data: IntArray, private val sequence: IIterator) : IReferenceIterator<IDimensionKeys> {
        private var _current: IDimensionKeys? = null

        /**
         * current is valid only after next has returned true; before that, or after the end, the
         * !! throws.
         */
        override val current: IDimensionKeys
            get() = _current!!

        override fun next(): Boolean {
            if (sequence.next()) {
                _current = TargetKey(cube, data.clone())
                return true
            }
            _current = null
            return false
        }
    }

    private object EmptyTargetKeys : IReferenceIterator<IDimensionKeys> {
        /**
         * Nothing is ever produced, so reading current always throws.
         */
        override val current: IDimensionKeys
            get() = throw NoSuchElementException()

        override fun next(): Boolean = false
    }
}
