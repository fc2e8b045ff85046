/*
 * Records, per cube dimension, which members a computation touches, and turns that into a
 * stored-member filter and an aggregation shield masker. Callers run one or more scanFor* methods,
 * which feed units, filters or fixed members into the ScanData for each dimension position. Each
 * ScanData records whether it was scanned, which non-stored member positions appeared, whether
 * stored members appeared and whether a shield rule was hit. storedFilter and aggShieldRuleMasker
 * read that state once and cache their result, so all scans must happen before the first read.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter

class AggShieldRuleFilterBuilder(cube: Cube) {

    private val dimensions = cube.dimensions
    private val _data = Array(dimensions.count) { ScanData(dimensions[it]) }
    private var _storedFilter: StoredFilter? = null
    private var _hasSomeAggShieldRuleDimensions: IntArray? = null
    private var _masker: AggShieldRuleMasker? = null

    /**
     * Accumulates scan results for one dimension; its flags only ever turn on, apart from
     * resetHasScanned.
     */
    private class ScanData(val dimension: Dimension) {
        // 计算时检测或扫描到是否有使用过成员
        private var _hasScanned: Boolean = false
        /**
         * Positions of members treated as aggregated, created lazily with capacity 1024 by
         * getAggMembers.
         */
        private var _aggMembers: NumberSetFilter? = null
        private var _hasStoredMember: Boolean = false
        private var _hasAggShieldRule: Boolean = false

        private fun getAggMembers() = _aggMembers.let {
            if (it == null) {
                val x = NumberSetFilter(1024)
                _aggMembers = x
                x
            } else it
        }

        fun resetHasScanned() {
            _hasScanned = false
        }

        fun scanAggMembers(members: Iterable<Member>) {
            _hasScanned = true
            getAggMembers().apply {
                for (item in members) {
                    this.add(item.position)
                }
            }

            scanAggShieldRule(members)
        }

        /**
         * Sets the shield flag once any scanned member carries an aggShieldRuleMasker. The
         * dimension-level hasAnyAggShieldRule check avoids iterating members when the dimension
         * has no rules. It does nothing when dynamic calculation is off.
         */
        private fun scanAggShieldRule(members: Iterable<Member>) {
            if (!dynamicCalcEnabled) return
            if (_hasAggShieldRule) return
            if (dimension.hasAnyAggShieldRule) {
                if (members.any { it.aggShieldRuleMasker != null }) {
                    _hasAggShieldRule = true
                }
            }
        }

        private fun scanAggShieldRule(member: Member) {
            if (!dynamicCalcEnabled) return
            if (_hasAggShieldRule) return
            if (member.aggShieldRuleMasker != null) {
                _hasAggShieldRule = true
            }
        }

        /**
         * Only emptiness matters here: a non-empty iterable marks the dimension as having stored
         * members, and the check repeats until that first becomes true.
         */
        fun scanStoredMembers(members: Iterable<Member>) {
            if (!_hasStoredMember) {
                this._hasStoredMember = members.iterator().hasNext()
            }
            scanAggShieldRule(members)
        }

        /**
         * A member already in the aggregated set returns at once. Otherwise, with dynamic
         * calculation on, a non-stored member joins the aggregated set, and any other member
         * counts as stored; with dynamic calculation off every member counts as stored.
         */
        fun scanMember(member: Member) {
            if (_aggMembers?.get(member.position) == true) return
            _hasScanned = true
            if (dynamicCalcEnabled && !member.storageType.isStored) {
                scanAggMember(member)
            } else {
                scanStoredMember(member)
            }
        }

        private fun scanAggMember(member: Member) {
            getAggMembers().add(member.position)
            scanAggShieldRule(member)
        }

        private fun scanStoredMember(member: Member) {
            _hasStoredMember = true
            scanAggShieldRule(member)
        }

        /**
         * Returns (mark dimension as aggregated-only, optional member filter). A scanned dimension
         * with no aggregated members gives (false, null), one with both aggregated and stored
         * members gives (false, white list of aggregated positions), and one with only aggregated
         * members gives (true, null). An unscanned dimension uses its calculated-member filter
         * when dynamic calculation is on and it has calculated members, else (false, null).
         */
        fun tryCreateIsAggMemberFilter(): Pair<Boolean, INumberSetFilter?> {
            if (_hasScanned) {
                val aggMembers = _aggMembers
                if (aggMembers == null || aggMembers.isEmpty()) {
                    return false to null
                } else if (_hasStoredMember) {
                    return false to aggMembers.getWhiteListFilter()
                } else return true to null
            } else if (dynamicCalcEnabled) {
                if (dimension.hasSomeCalculatedMember) {
                    return false to dimension.isCalculatedMemberFilter()
                }
                return false to null
            } else {
                return false to null
            }
        }

        /**
         * Unscanned or reset dimensions report the dimension-wide hasAnyAggShieldRule instead of
         * what the scans found.
         */
        val hasAggShieldRule get() = if (!dynamicCalcEnabled) false else if (_hasScanned) _hasAggShieldRule else dimension.hasAnyAggShieldRule
    }


    /**
     * Axis targets are recorded as aggregated members whatever their storage type, and fixed
     * members as stored. In dynamic calculation the factors of every axis unit also count as
     * stored.
     */
    private fun scanUnit(unit: MultiDimensionAggComputingUnit, isDynamicCalc: Boolean) {
        unit.axes.forEach { axis ->
            _data[axis.dimension.position].apply {
                scanAggMembers(axis.units.map { it.target })
                scanStoredMembers(axis.fixedMembers)
                if (isDynamicCalc) scanStoredMembers(axis.units.flatMap { it.factors.map { it.factor } })
            }
        }
    }

    /**
     * target holds one member index per dimension position; negative entries are skipped, and the
     * rest are classified by scanMember.
     */
    private fun scanUnit(unit: IComputingUnit) {
        unit.target.apply {
            for (i in 0 until this.count) {
                val member = this[i]
                if (member < 0) continue
                _data[i].apply {
                    scanMember(dimension.members[member])
                }
            }
        }
    }

    private fun scanFilter(filter: Filter?) {
        filter ?: return
        scanFilterCore(filter)
    }

    /**
     * Recurses through container filters and scans the members of each dimension filter; any other
     * filter kind throws NotSupportedException.
     */
    private fun scanFilterCore(filer: Filter) {
        when (filer) {
            is ContainerFilter -> {
                if (filer.hasChildren) filer.children.forEach { scanFilterCore(it) }
            }
            is DimensionFilter -> {
                _data[filer.dimension.position].apply {
                    filer.members.forEach { this.scanMember(it) }
                }
            }
            else -> throw NotSupportedException("$filer is not supported ")
        }
    }

    internal val storedFilter: StoredFilter
        get() {
            return _storedFilter.let {
                if (it == null) {
                    // Dimensions whose pair starts with true get their bit set in init, and any
                    // returned filter is paired with its dimension position.
                    val isAggFilters = ArrayList<StoredFilter.IsAggMemberFilterPair>()
                    val init = MutableBitSet.create(this.dimensions.count)
                    _data.forEach { dat ->
                        dat.apply {
                            val dimPosition = this.dimension.position
                            val (initValue, aggMemberFilter) = this.tryCreateIsAggMemberFilter()
                            if (initValue) {
                                init.setTrue(dimPosition)
                            }
                            if (aggMemberFilter != null) {
                                isAggFilters.add(StoredFilter.IsAggMemberFilterPair(dimPosition, aggMemberFilter))
                            }
                        }
                    }
                    val x = StoredFilter(this.dimensions, init, isAggFilters.toTypedArray(), this.hasSomeAggShieldRuleDimensions)
                    _storedFilter = x
                    x
                } else {
                    it
                }
            }
        }

    private fun scanFilter(filters: DimensionFilterCollection) {
        if (filters.isNotEmpty()) {
            filters.forEach { filter ->
                _data[filter.dimension.position].apply {
                    filter.members.forEach { member -> this.scanMember(member) }
                }
            }
        }
    }

    /**
     * Positions of dimensions whose hasAggShieldRule is true, in dimension order. This is computed
     * once and shared by storedFilter and aggShieldRuleMasker.
     */
    private val hasSomeAggShieldRuleDimensions: IntArray get() {
                return _hasSomeAggShieldRuleDimensions.let {
            if (it == null) {
                val list = ArrayList<Int>()
                _data.forEach {item ->
                    if (item.hasAggShieldRule) list.add(item.dimension.position)
                }
                val r = list.toIntArray()
                _hasSomeAggShieldRuleDimensions = r
                r
            } else {
                it
            }
        }
    }

    internal val aggShieldRuleMasker get(): AggShieldRuleMasker  {
        return _masker.let {
            if (it == null) {
                val r = AggShieldRuleMasker(dimensions, this.hasSomeAggShieldRuleDimensions)
                _masker = r
                r
            } else {
                it
            }
        }
    }

    /**
     * matchBitmapTypes is indexed by dimension position. A Full or StoredFull match resets that
     * dimension's scanned flag, so storedFilter and the shield check fall back to dimension-wide
     * defaults, while the collected member sets remain.
     */
    fun scanForDynamicCalc(unit: MultiDimensionAggComputingUnit, matchBitmapTypes: List<MatchBitmapType>?, filer: Filter?) {
        scanUnit(unit, isDynamicCalc = true)
        scanFilter(filer)
        matchBitmapTypes?.apply {
            for (i in this.indices) {
                val matchBitmapType = this[i]
                if (matchBitmapType == MatchBitmapType.Full || matchBitmapType == MatchBitmapType.StoredFull) {
                    _data[i].apply { this.resetHasScanned() }
                }
            }
        }
    }

    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit, filer: Filter?) {
        scanUnit(unit, isDynamicCalc = false)
        scanFilter(filer)
    }

    fun scanForFullComputing(unit: IComputingUnit, filter: DimensionFilterCollection) {
        scanUnit(unit)
        scanFilter(filter)
    }

    fun scanForLambda(units: Iterable<IComputingUnit>, filter: DimensionFilterCollection) {
        units.forEach { scanUnit(it) }
        scanFilter(filter)
    }

    fun scanForSave(dimension: Dimension, fixMember: Member) {
        _data[dimension.position].scanMember(fixMember)
    }
}
