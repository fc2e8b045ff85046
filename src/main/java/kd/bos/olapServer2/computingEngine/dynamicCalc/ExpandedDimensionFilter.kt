/*
 * Turns a cube and an optional query filter into the inputs for dynamic calculation. Each
 * dimension gets a match bitmap: from FilterNode when a filter is given, otherwise a full or
 * stored-full bitmap chosen by includeDynamicMemberWhenNullFilter. Each bitmap's members are added
 * to an Axis, with dynamic-calc members replaced by their expanded expressions, and axes holding
 * such members go into the computing unit. The same pass records fixed members and position ranges
 * per dimension. From these the target-key equality comparer is built, plus a LongConverter when
 * the key space fits in a long. All work happens in the constructor.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.math.BigInteger
import java.util.BitSet

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.Filter

class ExpandedDimensionFilter(cube: Cube, sourceFilter: Filter?, includeDynamicMemberWhenNullFilter: Boolean = false) {
    /**
     * Set to true as soon as any processed dimension's axis holds a dynamic-calc member.
     */
    var containDynamicCalc = false
        private set

    private val dimensionCount = cube.dimensions.count

    /**
     * Holds an axis only for dimensions with dynamic-calc members. It is a fresh empty unit when a
     * dimension's bitmap is Empty.
     */
    val dynamicCalcUnit: MultiDimensionAggComputingUnit

    val equalityComparer: IEqualityComparer<IDimensionKeys>

    /**
     * One type per dimension in position order, up to and including the first Empty dimension;
     * later dimensions add nothing.
     */
    val matchBitmapTypes: List<MatchBitmapType>

    val expandedFilter: Filter?

    init {
        // Gives the bitmap for a dimension position. With no filter, every position gets the same
        // bitmap.
        val getBitmapFun: (Int) -> AbstractMatchBitmap
        if (sourceFilter == null) {
            this.expandedFilter = null
            getBitmapFun = if (includeDynamicMemberWhenNullFilter) {
                { _: Int ->
                    AbstractMatchBitmap.FullBitmap
                }
            }
            else {
                { _: Int ->
                    AbstractMatchBitmap.storedFullBitmap
                }
            }
        }
        else {
            val expandedNode = FilterNode(cube, dimensionCount, sourceFilter, includeDynamicMemberWhenNullFilter)
            this.expandedFilter = expandedNode.expandedFilter
            getBitmapFun = { index: Int ->
                expandedNode.getBitmap(index)
            }
        }
        var unit = MultiDimensionAggComputingUnit(cube)
        val serBuilder = ZipIntArraySerializerBuilder()
        val dimensionIndexes = ArrayList<Int>()
        val bitmapTypes = ArrayList<MatchBitmapType>()
        // Per-dimension input for the LongConverter: either the one fixed member's position, or
        // the range 0 and memberCount - 1.
        val dimInfo = Array(dimensionCount) { ArrayList<Int>() }

        // The run block lets the Empty case leave the whole dimension loop with return@run.
        kotlin.run {
            for (dimPosition in 0 until dimensionCount) {
                val dimension = cube.dimensions[dimPosition]
                val axis = Axis(dimension)
                val bitmap = getBitmapFun(dimPosition)
                var hasDynamicCalcMember = false

                bitmapTypes.add(bitmap.matchBitmapType)

                when (bitmap.matchBitmapType) {
                    MatchBitmapType.Full -> {
                        for (member in dimension.members) {
                            // The non-short-circuit or makes addMemberToAxis run for every member,
                            // not just until the first dynamic-calc one.
                            hasDynamicCalcMember = hasDynamicCalcMember or addMemberToAxis(member, axis)
                        }
                    }
                    MatchBitmapType.StoredFull -> {
                        // Selected members are added first. The result decides whether every
                        // stored member of the dimension must also be added.
                        hasDynamicCalcMember = addMembersToAxis(dimension, bitmap, axis)
                        if (hasDynamicCalcMember) {
                            //动态计算成员的孩子成员需要全部保存下来，要参与计算
                            addMembersToAxis(dimension, createStoredFullBitset(dimension.members), axis)
                        }
                    }
                    MatchBitmapType.Empty -> {
                        // Nothing can match, so any axes already collected are dropped and the
                        // remaining dimensions are skipped.
                        unit = MultiDimensionAggComputingUnit(cube)
                        return@run
                    }
                    MatchBitmapType.Match -> {
                        hasDynamicCalcMember = hasDynamicCalcMember or addMembersToAxis(dimension, bitmap, axis)
                    }
                    else -> {
                    }
                }
                val singleFixed = onlyOneFixedMember(axis.fixedMembers)

                // Example: no fixed members and one unit fixes that unit's target. One fixed
                // member and no units fixes that member. Otherwise the dimension stays variable:
                // for 10 members the range is 0 to 9, and the dimension index is recorded.
                if (axis.fixedMembers.isEmpty() && axis.units.size == 1) {
                    val firstMember = axis.units[0].target
                    serBuilder.addFixedMember(firstMember)
                    dimInfo[dimPosition].add(firstMember.position)
                }
                else if (axis.units.isEmpty() && singleFixed != null) {
                    serBuilder.addFixedMember(singleFixed)
                    dimInfo[dimPosition].add(singleFixed.position)
                }
                else {
                    dimensionIndexes.add(dimension.position)
                    serBuilder.add(dimension)
                    dimInfo.get(dimPosition).add(0)
                    dimInfo.get(dimPosition).add(dimension.memberCount - 1)
                }



                // Dimensions with only stored members still shape the key but get no axis in the
                // unit.
                if (hasDynamicCalcMember) {
                    unit.add(axis)
                    containDynamicCalc = true
                }
            }
        }
        this.dynamicCalcUnit = unit
        this.equalityComparer = TargetKeyEqualityComparer.createTargetKeyEqualityComparer(dimensionCount, serBuilder, dimensionIndexes)
        (this.equalityComparer as? TargetKeyEqualityComparer)?.let {
            val longConverter = LongConverter(dimInfo.map { it.toIntArray() }.toTypedArray())
            // The converter is kept only when its maxValue is below Long.MAX_VALUE; otherwise it
            // is null.
            it.converter = if (longConverter.maxValue < BigInteger.valueOf(Long.MAX_VALUE)) longConverter else null
        }
        this.matchBitmapTypes = bitmapTypes
    }

    override fun toString(): String {
        return expandedFilter.toString()
    }

    /**
     * Returns the element only when the collection holds exactly one. Sizes 0 and 2 both give
     * null.
     */
    private fun onlyOneFixedMember(fixedMembers: Collection<Member>): Member? {

        if (fixedMembers.isEmpty()) {
            return null
        }
        val itr = fixedMembers.iterator()
        if (itr.hasNext()) {
            val first = itr.next()
            if (!itr.hasNext()) {
                return first
            }
        }
        return null
    }

    /**
     * Visits set bits in ascending order and looks each member up by position. Returns true if any
     * added member was dynamic-calc.
     */
    private fun addMembersToAxis(dimension: Dimension, bitmap: AbstractMatchBitmap, axis: Axis): Boolean {
        var hasDynamicCalcMember = false

        val members = dimension.members
        var index = bitmap.nextSetBit(0)
        while (index >= 0) {
            val member = members[index]
            hasDynamicCalcMember = hasDynamicCalcMember or addMemberToAxis(member, axis)
            index = bitmap.nextSetBit(index + 1)
        }
        return hasDynamicCalcMember
    }

    /**
     * Dynamic-calc members enter the axis as their expanded expression and return true. Every
     * other member is added as itself and returns false.
     */
    private fun addMemberToAxis(member: Member, axis: Axis): Boolean {
        if (member.storageType == MemberStorageTypes.DynamicCalc) {
            axis.add(member.expandedExpression)
            return true
        }
        else {
            axis.add(member)
        }
        return false
    }

    /**
     * Sets a bit at the position of each member whose storage type is stored; dynamic-calc members
     * stay unset.
     */
    private fun createStoredFullBitset(members: MemberCollection): AbstractMatchBitmap {
        val bitSet = BitSet()
        for (mem in members) {
            if (mem.storageType.isStored) {
                bitSet.set(mem.position)
            }
        }
        return AbstractMatchBitmap.createStoredFullBitmap(bitSet)
    }
}
