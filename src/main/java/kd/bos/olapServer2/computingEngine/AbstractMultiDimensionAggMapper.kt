/*
 * Maps a row key onto every combination of mapped members across the axes of a multi-dimension
 * aggregation unit, pairing each combination with a combined operator and a stored flag. Each axis
 * is built once into a MapTable from member position to MapRows: fixed members map to themselves,
 * factors map to their unit's target, and with dynamic calc a target also maps to itself. A
 * builder resets one Step per axis, writing the first mapped member into the key array, and
 * MapRowIterator then advances the steps like an odometer, rewriting that array in place. Builders
 * reuse their iterators, so an iterator is valid only until the next createIterator call.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.SplitIntHashMap
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.storages.SimpleRowKey

internal abstract class AbstractMultiDimensionAggMapper
(unit: MultiDimensionAggComputingUnit, private val ruleMasker: AggShieldRuleMasker, isDynamicCalc: Boolean) {
    // One MapTable per axis, in the order of unit.axes; the last table drives the innermost,
    // fastest-moving step.
    private val _mapTables = Array(unit.axes.size) { MapTable(unit.axes[it], isDynamicCalc) }

    // The simple builder is chosen only when no rule can shield aggregation and every member has
    // exactly one row, so a key yields at most one combination; otherwise the full builder takes a
    // clone of the masker.
    protected fun createMapRowIteratorBuilderCore(): IMapRowIteratorBuilder =
        if (ruleMasker.isRuleScannerEmpty && _mapTables.all { it.isAllMapToOneTarget })
            SimpleMapRowIteratorBuilder(_mapTables)
        else
            MapRowIteratorBuilder(ruleMasker.clone(), _mapTables)

    private class MapRowIteratorBuilder : IMapRowIteratorBuilder {
        private val _seqItr: MapRowIterator
        private val _oneSeqItr = OneMapRowIterator()
        private val ruleMasker: AggShieldRuleMasker

        constructor(ruleMasker: AggShieldRuleMasker, mapTables: Array<MapTable>) {
            this.ruleMasker = ruleMasker
            _seqItr = MapRowIterator(Array(mapTables.size) { Step(mapTables[it]) })
        }

        // Writes into rowKey.array: each step first replaces its dimension's member with the first
        // mapped member, and later next() calls overwrite it with each further combination.
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator = run {
            val targetKeyArray = rowKey.array
            val aggRule = ruleMasker.getAggMask(rowKey)

            for (step in _seqItr.steps) {
                step.reset(targetKeyArray)
                // If the mask forbids aggregation on this dimension, the step is cut to its first
                // row when that row is stored; a non-stored first row leaves nothing, so the key
                // yields no rows at all.
                if (!aggRule[step.dimensionPosition] && step.shieldAgg())
                    return EmptyMapRowIterator
            }

            // Read before reset: true when every step's first row is stored.
            val isStored = _seqItr.isStored
            // If the first combination is not all stored, the last step is rewound to -1 so the
            // first next() lands on it; if it is all stored, the step stays on index 0 and the
            // first next() moves past it. Example: steps with 2 and 3 rows give 6 combinations, or
            // 5 when the first is all stored.
            _seqItr.reset(targetKeyArray, !isStored)
            // With one row per step there is at most one combination; it is copied into the
            // reusable single-row iterator, and a skipped stored combination gives
            // EmptyMapRowIterator.
            if (_seqItr.onlyOneRow)
                if (_seqItr.next()) _oneSeqItr.reset(_seqItr.operator, isStored) else EmptyMapRowIterator
            else
                _seqItr
        }
    }

    // Used when every step has exactly one row and no shielding applies.
    private class SimpleMapRowIteratorBuilder : IMapRowIteratorBuilder {
        private val _seqItr: MapRowIterator
        private val _oneSeqItr = OneMapRowIterator()

        constructor(mapTables: Array<MapTable>) {
            _seqItr = MapRowIterator(Array(mapTables.size) { Step(mapTables[it]) })
        }

        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator = run {
            val targetKeyArray = rowKey.array

            for (step in _seqItr.steps)
                step.reset(targetKeyArray)

            val isStored = _seqItr.isStored
            _seqItr.reset(targetKeyArray, !isStored)
            // Here next() returns false when the only combination is all stored, because every
            // step wraps at once.
            if (_seqItr.next()) _oneSeqItr.reset(_seqItr.operator, isStored) else EmptyMapRowIterator
        }
    }

    interface IMapRowIteratorBuilder {
        fun createIterator(rowKey: SimpleRowKey): IMapRowIterator
    }

    // operator and isStored describe the combination reached by the last next() that returned
    // true.
    internal interface IMapRowIterator : IIterator {
        val operator: AggOperators
        val isStored: Boolean
    }

    private class MapRowIterator : IMapRowIterator {
        val steps: Array<Step>
        private var target = IntArray(0)

        /**
         * Advances the last step first; a step that wraps to its first row carries into the step
         * before it. Returns false once every step has wrapped, which also leaves the key array on
         * the first combination.
         */
        override fun next(): Boolean = run {
            for (stepIndex in steps.size - 1 downTo 0)
                if (!steps[stepIndex].addNext(target)) return true
            false
        }

        constructor(steps: Array<Step>) {
            this.steps = steps
        }

        /**
         * Folds every step's current operator into PLUS with xor, so all axes contribute to the
         * combination's operator.
         */
        override val operator: AggOperators
            get() = run {
                var result = AggOperators.PLUS
                for (step in steps) result = result xor step.currentOperator
                result
            }

        /**
         * Uses values.size rather than the shielded size.
         */
        val onlyOneRow: Boolean get() = steps.all { it.onlyOneRow }

        override val isStored: Boolean get() = steps.all { it.isStored }

        /**
         * Only the last step needs rewinding, since next() always advances it first.
         */
        fun reset(targetKeyArray: IntArray, resetLastStep: Boolean) {
            target = targetKeyArray
            if (resetLastStep) steps[steps.size - 1].resetLastStep()
        }
    }

    // Yields exactly one row after reset, then returns false until reset again.
    private class OneMapRowIterator : IMapRowIterator {
        private var _operator = AggOperators.PLUS
        private var _isStored = false
        private var _hasValue = false

        override val operator: AggOperators get() = _operator
        override val isStored: Boolean get() = _isStored
        override fun next(): Boolean {
            if (_hasValue) {
                _hasValue = false
                return true
            }
            return false
        }

        fun reset(opt: AggOperators, isStored: Boolean): IMapRowIterator {
            _hasValue = true
            _operator = opt
            _isStored = isStored
            return this
        }
    }

    // Never yields a row, so operator and isStored throw NotSupportedException and may only be
    // read after next() returns true.
    object EmptyMapRowIterator : IMapRowIterator {
        override val operator: AggOperators get() = throw NotSupportedException()
        override val isStored: Boolean get() = throw NotSupportedException()

        override fun next(): Boolean = false
    }

    private class MapTable {
        val dimensionPosition: Int
        val mapToTarget: SplitIntHashMap<Array<MapRow>> = SplitIntHashMap.create<Array<MapRow>>()
        private val dimension: Dimension
        private var _isAllMapToOneTarget = true

        val isAllMapToOneTarget: Boolean get() = _isAllMapToOneTarget

        /**
         * When dynamic calculation is enabled globally, each fixed member and factor must be
         * stored, or require throws IllegalArgumentException.
         */
        constructor(axis: Axis, isDynamicCalc: Boolean) {
            dimension = axis.dimension
            dimensionPosition = axis.dimension.position
            for (fixedMember in axis.fixedMembers) {
                require(!dynamicCalcEnabled || fixedMember.storageType == MemberStorageTypes.Stored)
                val memberPosition = fixedMember.position
                mapToTarget.add(memberPosition, MapRow(memberPosition, AggOperators.PLUS, true))
            }

            for (unit in axis.units) {
                val targetPosition = unit.target.position
                for (elem in unit.factors) {
                    require(!dynamicCalcEnabled || elem.factor.storageType == MemberStorageTypes.Stored)
                    mapToTarget.add(elem.factor.position, MapRow(targetPosition, elem.operator, false))
                }
                // The target also maps to itself as a stored row, appended after any rows already
                // under its position.
                if (isDynamicCalc) mapToTarget.add(targetPosition, MapRow(targetPosition, AggOperators.PLUS, true))
            }
        }

        // A member mapped to more than one row means not every member maps to a single target.
        private fun SplitIntHashMap<Array<MapRow>>.add(memberPosition: Int, row: MapRow) = run {
            val list = this.get(memberPosition)
            if (list == null)
                this[memberPosition] = arrayOf(row)
            else {
                this[memberPosition] = list + row
                _isAllMapToOneTarget = false
            }
        }

        /**
         * Prints each mapped member as name[position]:{...}; a '*' marks stored rows and the
         * operator code appears only when it is not PLUS.
         */
        override fun toString(): String = run {
            val sb = StringBuilder()
            sb.append(dimension.name + '[' + dimension.position + "]:")
            val members = dimension.members
            mapToTarget.foreach { index, mapRows ->
                sb.append(" " + getMemberName(members[index]) + ":{")
                sb.append(mapRows!!.joinToString { row ->
                    ((if (row.isStored) "*" else "") +
                            getMemberName(members[row.memberPosition]) +
                            if (row.operator == AggOperators.PLUS) "" else row.operator.code)
                })
                sb.append("}")
            }
            sb.toString()
        }

        fun getMemberName(member: Member) = member.name + '[' + member.position + ']'
    }

    private class MapRow(val memberPosition: Int, val operator: AggOperators, val isStored: Boolean)

    private class Step {
        val dimensionPosition get() = mapTable.dimensionPosition

        private val mapTable: MapTable
        private var values: Array<MapRow> = emptyMapRowArray
        /**
         * -1 makes the first addNext land on index 0; size can drop below values.size after
         * shieldAgg.
         */
        private var currentIndex = -1
        private var currentMapRow = emptyMapRow
        val currentOperator: AggOperators get() = currentMapRow.operator
        val isStored: Boolean get() = currentMapRow.isStored

        val onlyOneRow: Boolean get() = values.size == 1

        private var size = 0
        constructor(mapTable: MapTable) {
            this.mapTable = mapTable
        }

        /**
         * Reads the key's member before overwriting it; a member missing from the map table throws
         * RuntimeException naming the key and dimension.
         */
        fun reset(target: IntArray) {
            val memberPosition = target[dimensionPosition]
            val rows = mapTable.mapToTarget.get(memberPosition)
                ?: throw RuntimeException("${target.contentToString()} at $dimensionPosition value is $memberPosition .")
            reset(rows, target)
        }

        /**
         * newValues must not be empty; size is reset to the full row count, undoing any earlier
         * shielding.
         */
        fun reset(newValues: Array<MapRow>, target: IntArray) {
            val rowMap = newValues[0]
            currentMapRow = rowMap
            target[dimensionPosition] = rowMap.memberPosition
            currentIndex = 0
            values = newValues
            size = newValues.size
        }

        fun resetLastStep() {
            currentIndex = -1
        }

        // Limits the step to the first row if it is stored; returns true when nothing is left to aggregate.
        fun shieldAgg(): Boolean {
            size = if (values[0].isStored) 1 else 0
            return size == 0
        }

        // Moves to the next row; returns true when it wrapped around to the first row.
        fun addNext(target: IntArray): Boolean =
            if (++currentIndex >= size) {
                // Wrapping writes the first row back into the key so the previous step can advance
                // while this one starts over.
                val rowMap = values[0]
                target[dimensionPosition] = rowMap.memberPosition
                currentMapRow = rowMap
                currentIndex = 0
                true
            } else {
                val rowMap = values[currentIndex]
                target[dimensionPosition] = rowMap.memberPosition
                currentMapRow = rowMap
                false
            }
    }

    companion object {
        /**
         * Placeholder current row for a step that has not been reset yet.
         */
        private val emptyMapRow = MapRow(-1, AggOperators.PLUS, false)
        private val emptyMapRowArray = arrayOf<MapRow>()
    }
}
