/*
 * Describes an override of exactly one dimension with one new member value, and answers -1 for
 * every other dimension, as an OverrideMultiData array would. count comes from the dimension
 * collection. equals and hashCode line up with OverrideMultiData, so the two forms compare equal
 * when they describe the same single override.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

internal class OverrideSingleData(override val dimensions: DimensionCollection,
                                  private val overrideDimensionIndex: Int,
                                  private val newValue: Int) : OverrideData() {
    override val count: Int = dimensions.count

    init {
        // Requires at least one dimension and a non-negative index and value.
        require(count > 0)
        require(overrideDimensionIndex >= 0)
        require(newValue >= 0)
    }

    override operator fun get(dimensionIndex: Int): Int {
        // Out-of-range positions throw rather than returning -1.
        if (dimensionIndex < 0 || dimensionIndex >= count) {
            throw Res.getIndexOutOfBoundsException(Res.OverrideSingleDataException_1, count)
        }
        if (dimensionIndex == overrideDimensionIndex) {
            return newValue
        }
        return -1
    }

    override val overrideCount: Int
        get() = 1

    override val isEmptyScope: Boolean
        get() = newValue == -2

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        return OverrideDimensionGroup(intArrayOf(overrideDimensionIndex))
    }

    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        return when (other) {
            is OverrideSingleData ->
                overrideDimensionIndex == other.overrideDimensionIndex && count == other.count && newValue == other.newValue
            is OverrideMultiData -> {
                // Because newValue is never negative, a match at this index shows that the other
                // object's one override sits at the same dimension; any other slot there would
                // read -1.
                other.overrideCount == 1 && count == other.count
                        && newValue == other[overrideDimensionIndex]
            }
            else ->
                false
        }
    }

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + count
        result = 31 * result + overrideDimensionIndex
        result = 31 * result + newValue
        return result
    }
}
