/*
 * Indexes computing units so that, for a cell's dimension key, the units that use that cell as a
 * factor and the unit whose target covers it can be found quickly. mapping first runs checkUnit,
 * which rejects a unit whose target overlaps an earlier target or factor, or whose factors overlap
 * an earlier target. It then sends the unit to the simple container when the target and every
 * factor fix one shared dimension, and to the complex container otherwise. Each container builds a
 * Mapper for lookups, and a unit's position in mapping order is the sequence stored in its
 * FactorUnits.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.collections.SingleIterator
import kd.bos.olapServer2.collections.toReferenceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.tools.Res

/**
 * When filter is given and not empty, it narrows each unit's target before the overlap checks, so
 * overlaps outside the filter are not conflicts.
 */
class UnitDependencyMapperContainer(private val filter: DimensionFilterCollection? = null) {
    private val units = ArrayList<IComputingUnit>()
    private val _complexUnits = ComplexUnitContainer(filter)
    private val _simpleUnits = SimpleUnitContainer()
    /**
     * Scope of each factor accepted so far, paired with the position of the unit that owns it,
     * which is units.size at the time checkUnit runs.
     */
    private val _factorFilter = arrayListOf<Pair<IDimensionFilterCollection, Int>>()
    /**
     * Holds one narrowed target per accepted unit, in the same order as units, so entry i belongs
     * to units[i] in the error messages.
     */
    private val _targetFilter = arrayListOf<IDimensionFilterCollection>()
    val complexUnits: UnitContainer
        get() = this._complexUnits
    val simpleUnits: UnitContainer
        get() = this._simpleUnits

    /**
     * checkUnit must run before the unit is added, because it reports conflicts against units
     * already stored and records this unit's scopes under the index units.size.
     */
    fun mapping(unit: IComputingUnit) {
        this.checkUnit(unit)
        // The unit's sequence is its future index in units, so indexOf and get match the sequence
        // stored in its FactorUnits.
        val unitSequence = this.units.size
        val dimensionIndex = this.isSimpleUnit(unit)
        if (dimensionIndex >= 0) {
            this._simpleUnits.mapping(unit, unitSequence, dimensionIndex)
        } else {
            this._complexUnits.mapping(unit, unitSequence)
        }

        this.units.add(unit)
    }

    private fun checkUnit(unit: IComputingUnit) {
        val target = unit.target
        val curRealTarget: IDimensionFilterCollection
        // The target is intersected with the filter only when the filter has content; otherwise
        // the raw target is checked.
        if (this.filter != null && !this.filter.isEmpty()) {
            curRealTarget = this.filter and (target as IDimensionFilterCollection)
        } else {
            curRealTarget = target
        }

        var i: Int
        var addedTarget: IDimensionFilterCollection
        i = 0
        // No two units may write overlapping cells: an overlap with any earlier target throws.
        while (i < this._targetFilter.size) {
            addedTarget = this._targetFilter[i]
            if (!(addedTarget and curRealTarget).isEmptyScope) {
                throw Res.getRuntimeException(
                    Res.UnitDependencyMapperContainerException_2,
                    *arrayOf<Any>(unit, this.units[i])
                )
            }

            ++i
        }

        var addedFactor: IDimensionFilterCollection
        i = 0
        // A target may not cover cells that an earlier unit reads, because that unit was indexed
        // against values this one would compute.
        while (i < this._factorFilter.size) {
            addedFactor = this._factorFilter[i].first
            if (!(addedFactor and curRealTarget).isEmptyScope) {
                throw Res.getRuntimeException(
                    Res.UnitDependencyMapperContainerException_1,
                    *arrayOf<Any>(unit, this.units[this._factorFilter[i].second], addedFactor)
                )
            }

            ++i
        }

        for (factor in unit.factors) {
            val factorData = factor.data

            // A factor that overlaps the unit's own target is allowed only when its data equals
            // the target exactly and the unit is an ExpressionComputingUnit; any other
            // self-overlap throws.
            if (!(curRealTarget and (factorData as IDimensionFilterCollection)).isEmptyScope) {
                if (factorData != target) {
                    throw Res.getRuntimeException(
                        Res.UnitDependencyMapperContainerException_4,
                        *arrayOf<Any>(unit, factorData)
                    )
                }
                if (unit !is ExpressionComputingUnit) {
                    throw Res.getRuntimeException(
                        Res.UnitDependencyMapperContainerException_5,
                        *arrayOf<Any>(unit)
                    )
                }
            }

            i = 0
            // The reverse check: this factor may not read cells that an earlier unit's target
            // covers.
            while (i < this._targetFilter.size) {
                addedTarget = this._targetFilter[i]
                if (!(addedTarget and factorData).isEmptyScope) {
                    throw Res.getRuntimeException(
                        Res.UnitDependencyMapperContainerException_1,
                        *arrayOf<Any>(this.units[i], unit, factorData)
                    )
                }

                ++i
            }

            // Factors are recorded before the target, so the target checks above only see scopes
            // of earlier units.
            this._factorFilter.add(Pair(factorData, this.units.size))
        }

        this._targetFilter.add(curRealTarget)
    }

    /**
     * Returns the one dimension that the target fixes when it fixes exactly one and every factor
     * also fixes a member on that same dimension; otherwise returns -1. For example, a target
     * fixing dimension 2 with factors fixing dimension 2 returns 2, while any factor fixing two
     * dimensions returns -1. A negative get(i) means dimension i is not fixed.
     */
    private fun isSimpleUnit(unit: IComputingUnit): Int {
        val target = unit.target
        if (target.overrideCount != 1) {
            return -1
        }
        var dimensionIndex = -1
        for (i in 0 until target.count) {
            if (target.get(i) >= 0) {
                dimensionIndex = i
                break
            }
        }

        // overrideCount is 1 here, so some dimension must hold a member index.
        require(dimensionIndex >= 0)

        for (factor in unit.factors) {
            val data = factor.data
            if (data.overrideCount != 1 || data.get(dimensionIndex) < 0) {
                return -1
            }
        }
        return dimensionIndex
    }

    val count: Int
        get() = this.units.size

    /**
     * Index is the unit's position in mapping order.
     */
    operator fun get(index: Int): IComputingUnit {
        return this.units.get(index)
    }

    fun indexOf(unit: IComputingUnit): Int {
        return this.units.indexOf(unit)
    }

    /**
     * Each entry pairs a dimension index with a list indexed by member index, whose slots are null
     * until a unit uses that member.
     */
    private class SimpleUnitCollection : ArrayList<Pair<Int, MutableList<MutableList<FactorUnit>?>>>() {
        // entries are kept ordered by dimension index
        fun getOrCreateDimensionList(dimensionIndex: Int): MutableList<MutableList<FactorUnit>?> {
            // Scans in dimension order: returns a matching entry, or inserts before the first
            // larger index so order holds. With entries for 1 and 4, asking for 3 inserts at
            // position 1.
            var insertIndex = this.size
            for (i in 0 until this.size) {
                val item = this[i]
                if (item.first == dimensionIndex) {
                    return item.second
                }
                if (item.first > dimensionIndex) {
                    insertIndex = i
                    break
                }
            }

            val newItem = Pair<Int, MutableList<MutableList<FactorUnit>?>>(dimensionIndex, ArrayList())
            this.add(insertIndex, newItem)
            return newItem.second
        }

        fun getOrCreateMemberList(source: MutableList<MutableList<FactorUnit>?>, memberIndex: Int): MutableList<FactorUnit> {
            // Pads with nulls so memberIndex is a valid slot; asking for member 5 in an empty list
            // adds six nulls, then fills slot 5.
            while (source.size <= memberIndex) {
                source.add(null)
            }
            var target = source.get(memberIndex)
            if (target == null) {
                target = ArrayList<FactorUnit>()
                source.set(memberIndex, target)
            }
            return target
        }
    }

    private class SimpleUnitContainer : UnitContainer() {
        private val _factorMaps = SimpleUnitCollection()
        private val _targetMaps = SimpleUnitCollection()

        /**
         * Each factor is indexed under its member on the shared dimension, and the target is
         * indexed the same way in _targetMaps, wrapped as Factor(target, 0).
         */
        fun mapping(unit: IComputingUnit, unitSequence: Int, dimensionIndex: Int) {
            val factorMap = _factorMaps.getOrCreateDimensionList(dimensionIndex)
            for (factor in unit.factors) {
                val data = factor.data
                require(data.overrideCount == 1)
                val memberIndex = data.get(dimensionIndex)
                require(memberIndex >= 0)

                val factorUnitList = this._factorMaps.getOrCreateMemberList(factorMap, memberIndex)
                val newItem = FactorUnit(factor, unit, unitSequence)
                factorUnitList.add(newItem)
            }

            val target = unit.target
            require(target.overrideCount == 1)
            val targetIndex = target.get(dimensionIndex)
            require(targetIndex >= 0)

            val targetMap = this._targetMaps.getOrCreateDimensionList(dimensionIndex)
            val targetList = this._targetMaps.getOrCreateMemberList(targetMap, targetIndex)
            targetList.add(FactorUnit(Factor(target, 0), unit, unitSequence))
            // Adds the unit to the base list only after both indexes are updated.
            super.mapping(unit)
        }

        override fun createMapper(): Mapper {
            val mapper = this.tryGetVerySimpleMapper()
            return mapper ?: SimpleMapper()
        }

        /**
         * The array mapper applies only when factors use a single dimension and no member has more
         * than one factor unit; each slot then holds that one unit or null.
         */
        private fun tryGetVerySimpleMapper(): VerySimpleMapper? {
            if (this._factorMaps.size == 1) {
                val (dimensionIndex, list) = this._factorMaps.get(0)
                if (list.all { it == null || it.size <= 1 }) {
                    val resultArray = Array<FactorUnit?>(list.size) { i ->
                        val item = list[i]
                        if (item != null && item.size != 0) item[0] else null
                    }
                    return VerySimpleMapper(dimensionIndex, resultArray)
                }
            }
            return null
        }

        private inner class SimpleMapper : AbstractSimpleMapper() {
            /**
             * Collects, for every indexed dimension, the factor units listed under the row's
             * member there; members beyond a list's end give nothing.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                // The result cache is shared by calls on this mapper, so each call clears it
                // first.
                this.resetResult()

                for ((dimensionIndex, map) in _factorMaps) {
                    val memberIndex = rowKey.get(dimensionIndex)
                    val factorUnitList = if (memberIndex < map.size) map.get(memberIndex) else null
                    if (factorUnitList != null) {
                        this.addAll(factorUnitList)
                    }
                }
                return this.getResult()
            }
        }

        private abstract inner class AbstractSimpleMapper : Mapper() {
            /**
             * Checks dimensions in ascending order and returns the first target unit listed under
             * the key's member, or throws when none matches.
             */
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                for ((dimensionIndex, map) in _targetMaps) {
                    val memberIndex = target.get(dimensionIndex)
                    val factorUnitList = if (memberIndex < map.size) map.get(memberIndex) else null
                    if (factorUnitList != null && factorUnitList.isNotEmpty()) {
                        return factorUnitList.get(0)
                    }
                }
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_3, *arrayOf<Any>(target))
            }
        }

        private inner class VerySimpleMapper(
            private val dimensionIndex: Int,
            private val map: Array<FactorUnit?>
        ) : AbstractSimpleMapper() {
            /**
             * Looks up one array slot; a miss returns getResult on a cache this mapper never
             * fills, so the iterator has no items.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val memberIndex = rowKey.get(dimensionIndex)
                val factorUnit: FactorUnit? = if (memberIndex < this.map.size) map.get(memberIndex) else null

                return if (factorUnit != null) SingleIterator(factorUnit) else this.getResult()
            }
        }
    }

    /**
     * Outer key is the set of fixed dimensions; inner key is the member indexes at those
     * dimensions, mapping to every factor unit with exactly that scope.
     */
    private class ComplexUnitCollection : HashMap<OverrideDimensionGroup, HashMap<IntArrayKey, Array<FactorUnit>>>() {
        fun getOrCreateMap(dIndexes: OverrideDimensionGroup): HashMap<IntArrayKey, Array<FactorUnit>> {
            return this.getOrPut(dIndexes) { HashMap() }
        }

        fun addToList(mIndexes: IntArrayKey, map: HashMap<IntArrayKey, Array<FactorUnit>>, newItem: FactorUnit) {
            // Arrays are not resized in place: each add copies into a new array one longer and
            // stores it back.
            val value = map.get(mIndexes) ?: emptyArray()
            map.set(mIndexes, value.plus(newItem))
        }
    }

    private class ComplexUnitContainer(private val filter: DimensionFilterCollection?) : UnitContainer() {
        private val _factorMaps = ComplexUnitCollection()
        private val _targetMaps = ComplexUnitCollection()

        /**
         * Factors and targets are grouped by which dimensions they fix, then keyed by the member
         * indexes they fix there.
         */
        fun mapping(unit: IComputingUnit, unitSequence: Int) {
            for (factor in unit.factors) {
                val data = factor.data
                val dimensionIndexKey = data.createOverrideDimensionGroup()
                val map = this._factorMaps.getOrCreateMap(dimensionIndexKey)
                val mIndexes = IntArrayKey.create(data, dimensionIndexKey)
                val newItem = FactorUnit(factor, unit, unitSequence)
                _factorMaps.addToList(mIndexes, map, newItem)
            }

            val target = unit.target
            val targetKey = target.createOverrideDimensionGroup()

            val targetMap = this._targetMaps.getOrCreateMap(targetKey)
            val key = IntArrayKey.create(target, targetKey)
            val newItem = FactorUnit(Factor(target, 0), unit, unitSequence)
            _targetMaps.addToList(key, targetMap, newItem)

            super.mapping(unit)
        }

        override fun createMapper(): Mapper {
            return ComplexMapper()
        }

        private inner class ComplexMapper : Mapper() {
            /**
             * One key buffer is reused for every lookup, sized by the first key's count, so each
             * call overwrites the previous contents.
             */
            private var overrideKeyCache: IntArrayKey? = null

            private fun getIntArrayKey(rowKey: IDimensionKeys): IntArrayKey {
                var mIndexes = this.overrideKeyCache
                if (mIndexes == null) {
                    val mArray = IntArray(rowKey.count)
                    mIndexes = IntArrayKey(mArray, rowKey.count)
                    this.overrideKeyCache = mIndexes
                }

                return mIndexes
            }

            /**
             * For each group of fixed dimensions, copies the row's members at those dimensions
             * into the buffer, sets its count to the group size, and probes that group's map.
             * Matches from all groups are collected in the shared cache.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val mIndexes = this.getIntArrayKey(rowKey)
                val mArray = mIndexes.data
                this.resetResult()
                var findCount = 0
                for ((key, values) in _factorMaps) {
                    mIndexes.count = key.overrideCount
                    val dimensionIndexes = key.overrideDimensionIndexes
                    for (i in dimensionIndexes.indices) {
                        val dimensionIndex = dimensionIndexes[i]
                        mArray[i] = rowKey.get(dimensionIndex)
                    }

                    val factorUnitList = values.get(mIndexes)
                    if (factorUnitList != null) {
                        addAll(factorUnitList)
                        ++findCount
                    }
                }
                // This list is the mapper's own cache, which the next call clears and fixResult
                // edits in place.
                val result = getResultAsList()
                // Pruning is needed only when more than one group matched.
                if (findCount > 1) {
                    fixResult(rowKey, result)
                }
                return result.toReferenceIterator()
            }

            /**
             * For each dimension that has a filter entry, units fixing that dimension are kept. At
             * the first unit leaving it open, the row's member is looked up: if the filter
             * contains it, the loop stops and all remaining units stay; if not, that unit is
             * removed, and every later open unit is removed too. Without a container filter
             * nothing changes.
             */
            private fun fixResult(rowKey: IDimensionKeys, result: MutableList<FactorUnit>) {
                val filter = this@ComplexUnitContainer.filter ?: return
                for (dimPos in 0 until rowKey.count) {
                    val dimFilter = filter.getByDimensionPosition(dimPos)
                    if (dimFilter != null) {
                        val factorUnits = result.iterator()
                        while (factorUnits.hasNext()) {
                            val fu = factorUnits.next()
                            if (fu.factor.data.get(dimPos) >= 0) {
                                continue
                            }
                            val member = dimFilter.dimension.members.get(rowKey.get(dimPos))
                            if (dimFilter.members.contains(member)) {
                                break
                            }
                            factorUnits.remove()
                        }
                    }
                }
            }

            /**
             * Probes the target groups the same way as factor lookup and returns the first unit
             * found; which group is tried first follows HashMap iteration order. Throws when no
             * group matches.
             */
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                val mIndexes = this.getIntArrayKey(target)
                val mArray = mIndexes.data

                for ((key, values) in _targetMaps) {
                    mIndexes.count = key.overrideCount
                    val dimensionIndexes = key.overrideDimensionIndexes
                    for (i in dimensionIndexes.indices) {
                        val dimensionIndex = dimensionIndexes[i]
                        mArray[i] = target.get(dimensionIndex)
                    }

                    val factorUnitList = values.get(mIndexes)
                    if (factorUnitList != null) {
                        if (factorUnitList.isNotEmpty()) {
                            return factorUnitList[0]
                        }
                    }
                }

                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_3, *arrayOf<Any>(target))
            }
        }
    }

    /**
     * Keeps the units routed to this container in mapping order; subclasses index a unit first,
     * then call mapping here.
     */
    abstract class UnitContainer : Iterable<IComputingUnit> {
        private val units = ArrayList<IComputingUnit>()

        protected open fun mapping(unit: IComputingUnit) {
            this.units.add(unit)
        }

        public override fun iterator(): Iterator<IComputingUnit> {
            return this.units.iterator()
        }

        public val count: Int
            get() = this.units.size

        public operator fun get(index: Int): IComputingUnit {
            return this.units.get(index)
        }
        abstract fun createMapper(): Mapper
    }

    /**
     * Subclasses build each lookup result in one reused list, so a result must be consumed before
     * the same mapper is asked again.
     */
    abstract class Mapper {
        private val resultCache = arrayListOf<FactorUnit>()

        protected fun resetResult() {
            this.resultCache.clear()
        }

        /**
         * A single item is added directly, skipping the bulk add.
         */
        protected fun addAll(items: Array<FactorUnit>) {
            if (items.size == 1) {
                resultCache.add(items[0])
            } else {
                resultCache.addAll(items)
            }
        }
        protected fun addAll(items: List<FactorUnit>) {
            if (items.size == 1) {
                resultCache.add(items[0])
            } else {
                resultCache.addAll(items)
            }

        }
        protected fun getResultAsList(): MutableList<FactorUnit> {
            return this.resultCache
        }

        protected fun getResult(): IReferenceIterator<FactorUnit> {
            return this.resultCache.toReferenceIterator()
        }
        /**
         * Returns the factor units that read the cell named by rowKey, each tagged with its owning
         * unit and sequence.
         */
        abstract fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit>

        abstract fun findUnitByTarget(target: IDimensionKeys): FactorUnit

    }
}
