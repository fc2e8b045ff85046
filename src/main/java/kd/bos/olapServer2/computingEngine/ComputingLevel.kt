/*
 * Holds the computing units of one stage, its multi-dimension aggregation units, and the levels it
 * depends on. Dependencies form an acyclic graph: addDependency rejects cycles, and levelNumber
 * gives the longest chain beneath a level. check rejects colliding targets.
 * isMultiAggUnitsSmallTargetMode and getLongConverter both size the target key space from the same
 * three sources in turn: aggregation axes, then the filter, then every dimension left untouched.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigInteger
import java.util.BitSet
import java.util.LinkedHashMap

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

class ComputingLevel(val filter: DimensionFilterCollection = DimensionFilterCollection(), val includeDynamicMemberWhenNullFilter: Boolean = false) {

    /**
     * Stays null until the first addDependency call; the readers below treat null and empty alike.
     */
    private var _dependencies: ArrayList<ComputingLevel>? = null

    constructor(cube: Cube, cmd: ComputingCommandInfo): this(DimensionFilterCollection.from(cube.dimensions, cmd.filter), cmd.includeDynamicMemberWhenNullFilter)

    fun getDependencies(): List<ComputingLevel> {
        // With no dependencies this returns a new, unstored empty list, so it cannot be used to
        // add dependencies.
        return _dependencies ?: ArrayList()
    }

    fun addDependency(level: ComputingLevel) {
        // Rejects the edge if this level is the given level or is reachable from it, because the
        // edge would then close a cycle; for example, after B.addDependency(A), calling
        // A.addDependency(B) throws.
        if (find(this, level))
            throw RuntimeException("todo 循环的依赖")

        val dependencies = _dependencies ?: ArrayList<ComputingLevel>().also { _dependencies = it }
        dependencies.add(level)
    }

    /**
     * Depth-first search by equality through source's dependencies; it ends because a cycle is
     * never admitted.
     */
    private fun find(target: ComputingLevel, source: ComputingLevel): Boolean {
        if (target == source)
            return true

        source._dependencies?.let { dependencies ->
            for(item in dependencies) {
                if (find(target, item))
                    return true
            }
        }
        return false
    }

    val levelNumberIsZero: Boolean
        get() {
            val dependencies = _dependencies
            if(dependencies == null)
                return true
            return dependencies.size == 0
        }

    /**
     * A level without dependencies is 0, otherwise one more than its deepest dependency; if A
     * depends on B (0) and on C, and C depends on D, then A is 2. The value is recomputed
     * recursively on each read.
     */
    val levelNumber: Int
        get() {
            val dependencies = _dependencies
            if(dependencies == null)
                return 0
            if(dependencies.size == 0)
                return 0
            var max: Int = 0
            for(item in dependencies)
            {
                val itemLevelNumer = item.levelNumber
                if (itemLevelNumer > max)
                    max = itemLevelNumer
            }

            return max + 1
        }

    private val _multiAggUnits: ArrayList<MultiDimensionAggComputingUnit> = ArrayList<MultiDimensionAggComputingUnit>()

    val multiAggUnits: List<MultiDimensionAggComputingUnit>
        get() { return _multiAggUnits }

    fun add(unit: MultiDimensionAggComputingUnit) {
        _multiAggUnits.add(unit)
    }


    private val units = ArrayList<IComputingUnit>()

    val count: Int
        get() { return units.size }

    operator fun get(index: Int): IComputingUnit {
        return units[index]
    }

    fun add(unit: IComputingUnit) {
        units.add(unit)
    }

    /**
     * Maps each unit, in insertion order, into a container scoped to this level's filter.
     */
    fun createDependencyMapperContainer(): UnitDependencyMapperContainer {
        val dependencies = UnitDependencyMapperContainer(filter)
        units.forEach { dependencies.mapping(it) }
        return dependencies
    }

    /**
     * Each unit must write a distinct target; a repeated target throws, naming the unit.
     */
    fun check() {
        val targetMembers: HashSet<OverrideData> = HashSet()
        for(i in 0 until count) {
            val unit = get(i)
            if(targetMembers.contains(unit.target))
                throw Res.getRuntimeException(Res.ComputingLevelException_1, unit)
            targetMembers.add(unit.target)
        }

        checkMultiDimensionAgg()
    }

    /**
     * The first pass records, per dimension position, the member positions that are aggregation
     * targets and fails on a target claimed twice across all units. The second pass fails if any
     * factor or fixed member on that dimension is also a target there.
     */
    private fun checkMultiDimensionAgg() {
        if (_multiAggUnits.size > 0) {
            var targetMembers = arrayOfNulls<BitSet>(0)
            for (multiAggUnit in _multiAggUnits) {
                for (axis in multiAggUnit.axes) {
                    val dimPos = axis.dimension.position
                    if (dimPos >= targetMembers.size)
                        // Grows the array to reach the highest dimension position seen; slots for
                        // dimensions that have no axis stay null.
                        targetMembers = targetMembers.copyOf(dimPos + 1)

                    var bits = targetMembers[dimPos]
                    if (bits == null) {
                        // Sized by the dimension's next unused position, so every existing member
                        // position fits.
                        bits = BitSet(axis.dimension.members.nextUnusedPosition)
                        targetMembers[dimPos] = bits
                    }

                    for (unit in axis.units) {
                        if (bits.get(unit.target.position))
                            throw Res.getNotSupportedException(Res.ComputingLevelException_2, unit.target.name)
                        bits.set(unit.target.position, true)
                    }
                }
            }

            for (multiAggUnit in _multiAggUnits) {
                for (axis in multiAggUnit.axes) {
                    val dimPos = axis.dimension.position
                    if (dimPos >= targetMembers.size)
                        continue
                    val bits = targetMembers[dimPos] ?: continue

                    for (unit in axis.units) {
                        for (factor in unit.factors) {
                            val factorPos = factor.factor.position
                            if (bits.get(factorPos))
                                throw Res.getNotSupportedException(Res.ComputingLevelException_3, axis.dimension.name, factor.factor.name)
                        }
                    }

                    for (member in axis.fixedMembers) {
                        val memberPos = member.position
                        if (bits.get(memberPos))
                            throw Res.getNotSupportedException(Res.ComputingLevelException_4, axis.dimension.name, member.name)
                    }
                }
            }
        }
    }

    val allUnit: List<IComputingUnit>
        get() { return this.units }

    // Returns the size of the target cross join when it stays within the threshold, otherwise null.
    fun isMultiAggUnitsSmallTargetMode(cube: Cube): Int? {
        val threshold = BigInteger.valueOf(65535L)
        var targetCrossJoin = BigInteger.ONE
        // Sums target units plus fixed members per dimension name across all aggregation units; a
        // dimension used by two units adds both counts.
        val targetDimensionMap = LinkedHashMap<String, Int>()
        for(unit in multiAggUnits)
        {
            val axes = unit.axes
            for (axis in axes) {
                val dimName = axis.dimension.name
                val currentCount = targetDimensionMap[dimName] ?: 0
                targetDimensionMap[dimName] = currentCount + axis.units.size + axis.fixedMembers.size
            }
        }

        // Example: counts 3 and 4 on two target dimensions, 2 filter members on a third, and one
        // remaining dimension with next unused position 10 give 3*4*2*10 = 240. Each step returns
        // null as soon as the product passes the threshold; a zero count makes the product zero.
        for(dimCount in targetDimensionMap.values)
        {
            targetCrossJoin = targetCrossJoin.multiply(BigInteger.valueOf(dimCount.toLong()))
            if(targetCrossJoin > threshold)
                return null
        }

        for(filter in filter)
        {
            val name = filter.dimension.name
            // A filtered dimension must not also be a target dimension, otherwise
            // IllegalArgumentException.
            require(targetDimensionMap[name] == null)

            targetDimensionMap[name] = filter.members.size
            targetCrossJoin = targetCrossJoin.multiply(BigInteger.valueOf(filter.members.size.toLong()))
            if(targetCrossJoin > threshold)
                return null
        }

        // Dimensions that are neither targeted nor filtered contribute their full position range.
        for(dimIndex in 0 until cube.dimensions.count)
        {
            val dim = cube.dimensions[dimIndex]
            if(targetDimensionMap[dim.name] == null)
            {
                targetCrossJoin = targetCrossJoin.multiply(BigInteger.valueOf(dim.members.nextUnusedPosition.toLong()))
                if(targetCrossJoin > threshold)
                    return null
            }
        }

        return if (targetCrossJoin > threshold)
                    null
               else
                    targetCrossJoin.toInt()
    }

    // Builds a converter over the member positions per dimension; null when the key space does not fit in a Long.
    fun getLongConverter(cube: Cube): ILongConverter<IntArray>? {
        // One member collection per dimension, indexed by dimension position.
        val dimInfo: Array<DimensionFilter> = kotlin.Array(cube.dimensions.count) { DimensionFilter(cube.dimensions[it]) }
        for(element in multiAggUnits) {
            for (axis in element.axes) {
                val dim = axis.dimension
                val members = dimInfo[dim.position].members
                axis.units.forEach { members.add(it.target) }
                axis.fixedMembers.forEach { members.add(it) }
            }
        }

        // Filter members join the same collection even on a dimension that also has targets; the
        // size check above forbids that overlap, but this method does not.
        for(filter in filter)
        {
            val dim = filter.dimension
            val members = dimInfo[dim.position].members
            members.addAll(filter.members as Collection<Member>)
        }

        for(dimIndex in 0 until cube.dimensions.count)
        {
            val dim = cube.dimensions[dimIndex]
            val members = dimInfo[dim.position].members
            // A dimension with no targets and no filter members falls back to all of its members.
            if(members.isEmpty())
                members.addAll(dim.members)
        }

        // Member positions per dimension, in cube dimension order, form the converter's input.
        val dimInfo2 = Array(dimInfo.size) { dimInfo[it].members.map { member -> member.position }.toIntArray() }

        val longConverter = LongConverter(dimInfo2)
        // Null when the converter's maximum reaches Long.MAX_VALUE, so callers must handle a
        // missing converter.
        return if(longConverter.maxValue < BigInteger.valueOf(Long.MAX_VALUE))
                         longConverter
               else
                         null
    }
}
