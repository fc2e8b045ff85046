/*
 * Evaluates a filter tree recursively into one match bitmap per dimension, plus an expanded
 * filter. In the expanded filter, each dynamic-calc member is preceded by the factors of its
 * expanded expression. A dimension filter sets only its own dimension's bitmap and leaves the rest
 * at the initial full or stored-full bitmap. And nodes intersect their children's bitmaps per
 * dimension, while Or nodes union them starting from Empty. getBitmap optimizes stored-full
 * bitmaps once, on first call.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.util.BitSet

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter

class FilterNode(private val cube: Cube, dimensionCount: Int,
                 sourceFilter: Filter, includeDynamicMemberWhenNullFilter: Boolean) {

    /**
     * Indexed by dimension position. Reassigned entry by entry as child nodes are combined.
     */
    private var memberItems: Array<AbstractMatchBitmap>

    private var isOptimized = false

    val expandedFilter: Filter

    init {
        val initBitmap: AbstractMatchBitmap = if (includeDynamicMemberWhenNullFilter) {
            AbstractMatchBitmap.FullBitmap
        }
        else {
            AbstractMatchBitmap.storedFullBitmap
        }

        if (sourceFilter is OrFilter) {
            val newContainer = OrFilter()
            if (sourceFilter.hasChildren) {
                // Starting from Empty makes the union contain only what some child matches.
                memberItems = Array(dimensionCount) { AbstractMatchBitmap.EmptyBitmap }
                for (child in sourceFilter.children) {
                    or(newContainer, FilterNode(cube, dimensionCount, child, includeDynamicMemberWhenNullFilter))
                }
            }
            else {
                // An Or with no children keeps the initial bitmap on every dimension, so it
                // restricts nothing.
                memberItems = Array(dimensionCount) { initBitmap }
            }
            this.expandedFilter = newContainer
        }
        else if (sourceFilter is AndFilter) {
            // Starting from the initial bitmap lets each child only narrow the result. An And with
            // no children restricts nothing.
            memberItems = Array(dimensionCount) { initBitmap }
            val newContainer = AndFilter()
            if (sourceFilter.hasChildren) {
                for (child in sourceFilter.children) {
                    and(newContainer, FilterNode(cube, dimensionCount, child, includeDynamicMemberWhenNullFilter))
                }
            }
            this.expandedFilter = newContainer

        }
        else if (sourceFilter is DimensionFilter) {
            memberItems = Array(dimensionCount) { initBitmap }
            // The bitmap is built from the source members only. The factors added to the expanded
            // filter do not enter it.
            expandedFilter = this.expandedDimFilter(sourceFilter)
            initMemberItems(sourceFilter)
        }
        else {
            // Any filter type other than Or, And or Dimension is rejected.
            throw RuntimeException("Not Support Filter: $sourceFilter")
        }
    }

    private fun optimize() {
        for (dimPosition in memberItems.indices) {
            val matchBitmap = memberItems[dimPosition]
            // Only StoredFull entries are optimized, each against its own dimension.
            if (matchBitmap.matchBitmapType == MatchBitmapType.StoredFull) {
                AbstractMatchBitmap.optimize(matchBitmap, cube.dimensions[dimPosition])
            }
        }
    }

    fun getBitmap(dimPosition: Int): AbstractMatchBitmap {

        // Optimization is deferred to the first lookup and runs once. It runs after all And/Or
        // combining in the constructor has finished.
        if (!isOptimized) {
            optimize()
            isOptimized = true
        }
        return memberItems[dimPosition]
    }

    private fun initMemberItems(filter: DimensionFilter) {
        val bitSet = BitSet(filter.members.size)
        for (member in filter.members) {
            // Example: members at positions 2 and 5 give bits {2, 5}. Listing a member twice sets
            // the same bit.
            bitSet[member.position] = true
        }
        memberItems[filter.dimension.position] = AbstractMatchBitmap.create(bitSet)
    }

    private fun expandedDimFilter(sourceDimFilter: DimensionFilter): DimensionFilter {

        val dimension = sourceDimFilter.dimension
        val expandedDimensionFilter = DimensionFilter(dimension)
        //先添加动态计算定义的所有依赖成员
        for (member in sourceDimFilter.members) {
            if (member.storageType == MemberStorageTypes.DynamicCalc) {
                for (factor in member.expandedExpression.factors) {
                    expandedDimensionFilter.members.add(factor.factor)
                }
                //再添加动态计算成员本身
                expandedDimensionFilter.members.add(member)
            }
            else {
                expandedDimensionFilter.members.add(member)
            }
        }
        return expandedDimensionFilter
    }

    private fun and(newContainer: ContainerFilter, other: FilterNode) {
        val otherItems = other.memberItems
        for (i in memberItems.indices) {
            // Example: stored-full on one side and bits {2, 5} on the other; the result per
            // dimension depends on AbstractMatchBitmap.and.
            memberItems[i] = memberItems[i].and(otherItems[i])
        }
        //扩展filter可以直接添加到newContainer中
        newContainer.add(other.expandedFilter)
    }

    private fun or(newContainer: ContainerFilter, other: FilterNode) {
        val otherItems = other.memberItems
        for (i in memberItems.indices) {
            memberItems[i] = memberItems[i].or(otherItems[i])
        }
        // The child's expanded filter is added as is, so the container mirrors the source tree's
        // shape.
        newContainer.add(other.expandedFilter)
    }

    override fun toString(): String {
        return expandedFilter.toString()
    }
}
