/*
 * Holds a per-dimension override as an int array with one slot per dimension. A slot of -1 leaves
 * that dimension unchanged, a value of zero or more is the replacement member, and -2 marks an
 * empty scope. The secondary constructor derives overrideCount from the array, and
 * createOverrideDimensionGroup collects the positions of the overridden dimensions. equals and
 * hashCode are written so that an instance with exactly one override compares and hashes like the
 * matching OverrideSingleData.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.DimensionCollection

internal class OverrideMultiData(override val dimensions: DimensionCollection, private val overrideArray: IntArray, override val overrideCount: Int) : OverrideData() {

    /**
     * overrideCount counts every slot that is not -1, so -2 slots are counted as well.
     */
    constructor(dimensions: DimensionCollection, overrideArray: IntArray) : this(dimensions, overrideArray, getOverrideCount(overrideArray))

    override val count: Int
        get() = overrideArray.size

    override operator fun get(dimensionIndex: Int): Int =
            overrideArray[dimensionIndex]

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        // Filled in ascending dimension order; for example [-1, 5, -1, 0] gives [1, 3].
        val overrideDimIndexes = IntArray(overrideCount)
        var p = 0
        overrideArray.indices.forEach { i ->
            if (overrideArray[i] >= 0) {
                overrideDimIndexes[p++] = i
            }
        }
        return OverrideDimensionGroup(overrideDimIndexes)
    }

    override val isEmptyScope: Boolean
        get() = overrideArray.contains(-2)

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other is OverrideMultiData)
            return overrideArray.contentEquals(other.overrideArray)
        if (other is OverrideSingleData) {
            // With one override, the position and value found by getSingleDimensionIndex are
            // checked against the other object's value at that same dimension.
            if (overrideCount == 1) {
                // 除本对象外的其他对象, 都没有 getSingleDimensionIndex() 的访问权限.
                val (overrideDimensionIndex, newValue) = overrideArray.getSingleDimensionIndex()
                return newValue == other[overrideDimensionIndex]
            } else {
                return false
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // For a single override this uses the same 31-based formula over size, index and value as
        // OverrideSingleData.hashCode, so a single and a multi instance that are equal also hash
        // alike when the array size matches count.
        if (overrideCount == 1) {
            val (overrideDimensionIndex, newValue) = overrideArray.getSingleDimensionIndex()
            var result = 1
            result = 31 * result + overrideArray.size
            result = 31 * result + overrideDimensionIndex
            result = 31 * result + newValue
            return result
        } else {
            var result = 1
            for (i in overrideArray.indices) {
                result = 31 * result + i
                result = 31 * result + overrideArray[i]
            }
            return result
        }
    }

    companion object {
        private fun getOverrideCount(overrideArray: IntArray): Int {
            var overrideCount = 0
            overrideArray.forEach { idx ->
                if (idx != -1) {
                    overrideCount++
                }
            }
            return overrideCount
        }

        // 返回第一个被覆盖维度的位置及其新值
        private fun IntArray.getSingleDimensionIndex(): Pair<Int, Int> {
            for (i in this.indices) {
                val value = this[i]
                if (value >= 0) {
                    return Pair(i, value)
                }
            }
            // Reached when no slot is zero or more.
            throw NotSupportedException()
        }
    }
}
