/*
 * Builds, for each aggregation unit, an iterator over the rows that a dynamic aggregation maps a
 * row key to, gated by stored and query filters. createMapRowIteratorBuilder hands out a builder
 * that is also its own iterator: createIterator stores the key and resets the state, and next
 * walks a small state machine. A key rejected by the stored filter yields nothing. A key accepted
 * by the merged query and valid-data filter is yielded first as a stored row, after which the base
 * class's core iterator is expanded. Expanded rows are kept only while the merged filter accepts
 * the current key.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AbstractMultiDimensionAggMapper
import kd.bos.olapServer2.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

internal class DynamicCalcAggMapper(unit: MultiDimensionAggComputingUnit,
                                    private val cube: Cube,
                                    private val storedFilter: StoredFilter,
                                    private val filter: IDimensionKeysFilter,
                                    ruleMasker: AggShieldRuleMasker,
                                    private val isSimpleFilter: Boolean) : AbstractMultiDimensionAggMapper(unit, ruleMasker, true) {

    //region methods

    fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder {
        // The stored filter is cloned so each builder holds its own copy.
        return MapRowIteratorBuilder(
                cube, storedFilter.clone(), filter,
                createMapRowIteratorBuilderCore(),
                isSimpleFilter)
    }

    //endregion methods
    //region inner  classes

    private class MapRowIteratorBuilder internal constructor(
            cube: Cube,
            private val storedFilter: IDimensionKeysFilter,
            filter: IDimensionKeysFilter,
            private val coreBuilder: IMapRowIteratorBuilder,
            isSampleFilter: Boolean) : IMapRowIteratorBuilder, IMapRowIterator {
        private val validFilter: IDimensionKeysFilter = cube.validDataRules.validFilter
        private val mergeFilter: IDimensionKeysFilter = filter and validFilter
        /**
         * True only when the caller asks for it and the cube's valid filter is the always-true
         * instance; in that case coreNext skips filter checks.
         */
        private val isSampleFilter: Boolean

        /**
         * Reads the current expansion iterator, which is EmptyMapRowIterator before any expansion.
         */
        override val operator: AggOperators
            get() = _currentItr.operator

        private var _currentItr: IMapRowIterator = EmptyMapRowIterator
        override val isStored: Boolean
            get() = _state == States.STORED
        private var _state = States.FIRST_MOVE
        private var _currentRowKey: SimpleRowKey

        //region enums

        private companion object States {
            const val ENDED = 0
            const val EXPANDED = 1 // 已经展开完毕
            const val STORED = 2 // 是持久化数据
            const val FIRST_MOVE = 3      // 初始状态
        }

        //endregion enums

        //region ctor

        init {
            this.isSampleFilter = isSampleFilter && validFilter === AlwaysTrueDimensionKeysFilter
            _currentRowKey = SimpleRowKey(cube)
        }

        //endregion ctor
        //region methods

        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            // Returning this means one builder serves one key at a time; a new call restarts
            // iteration for the new key.
            _currentRowKey = rowKey
            _state = States.FIRST_MOVE
            return this
        }

        override operator fun next(): Boolean {
            when (_state) {
                States.EXPANDED -> return coreNext()
                States.ENDED -> return false
                // The stored row has already been reported, so this call switches to expansion.
                States.STORED ->
                    return buildSequenceAndNext()
                States.FIRST_MOVE ->
                    return firstNext()
            }

            // Reached only for a state value outside the four constants.
            throw NotSupportedException()
        }

        private fun firstNext(): Boolean {
            if (!storedFilter.match(_currentRowKey)) {
                _state = States.ENDED
                return false
            }

            if (mergeFilter.match(_currentRowKey)) {
                _state = States.STORED
                return true
            }

            return buildSequenceAndNext()
        }

        private fun buildSequenceAndNext(): Boolean {
            _currentItr = coreBuilder.createIterator(_currentRowKey)
            _state = States.EXPANDED
            return coreNext()
        }

        private fun coreNext(): Boolean {
            do {
                if (!_currentItr.next()) {
                    _state = States.ENDED
                    return false
                }

                // The test is made on _currentRowKey, the object handed to the core builder, not
                // on anything read from the core iterator.
                if (isSampleFilter || mergeFilter.match(_currentRowKey)) {
                    return true
                }
            } while (true)
        }
        //endregion methods
    }
    //endregion inner  classes
}
