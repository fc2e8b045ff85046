/*
 * Answers a query that involves dynamically calculated members by running a wider query over all
 * cube dimensions and the cube's first measure with an expanded filter, then mapping each source
 * row onto dynamic-calc targets. Targets that are stored pass straight through to the caller. The
 * others are signed and summed into a temp cube owned by each reader. When a reader runs out of
 * source rows it submits its temp cube to a shared merge task. The reader that ends last publishes
 * the merged result and wakes any waiting readers, which then stream the merged entries.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.FlatMapIterator
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.batchTasks.filterSource
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectWorkerStater
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 *  1.找出涉及到的动态成员
 *  2.找出动态成员的依赖成员
 *  3.找出依赖成员的依赖成员
 *  4.将1，2，3的度量成员找出来变成查询条件的补充，查不同度量成员类型的事实表
 *  5.得到聚合度量的值和维度key
 *  6.根据聚合设置规则把范围维度值转换成实际查询的维度值
 *
 */
class DynamicCalcSession(
        val cubeWorkspace: CubeWorkspace,
        resourcePool: ByteBufferResourcePool,
        private val query: Query,
        private val expandedFilterUnit: ExpandedDimensionFilter,
        isParallel: Boolean,
        isSimpleFilter: Boolean
) : IQuerySession, Closeable {
    /**
     * Builds the expanded filter from the cube metadata and the query filter, draws buffers from
     * the workspace temp pool, and always passes isSimpleFilter as false.
     */
    constructor (cubeWorkspace: CubeWorkspace, olapWorkspace: OlapWorkspace, query: Query, isParallel: Boolean) : this(
            cubeWorkspace,
            olapWorkspace.tempPool,
            query,
            ExpandedDimensionFilter(
                    cubeWorkspace.metadata,
                    query.filter,
                    query.includeDynamicMemberWhenNullFilter
            ),
            isParallel,
            false
    )

    /**
     * Every reader opens its own source reader from this session, which runs the widened query.
     */
    private val _realQuerySession: IQuerySession
    private val _mapper: DynamicCalcAggMapper
    private val _computingWorkspace: DynamicCalcWorkspace
    /**
     * Receives one temp cube from each reader; when entries share a key, their values are combined
     * with DragonEngine.add.
     */
    private val _mergeTask = MergeTask<IDimensionKeys, Any?>(AggAddOrUpdateStrategy2())
    /**
     * Stays null until the reader that brings the end count up to the reader count sets it under
     * _statesLock; it can also stay null if the merge task returns no result.
     */
    @Volatile
    private var _mergeResult: Iterator<Map.Entry<IDimensionKeys, Any?>>? = null
    /**
     * Readers are registered here and finished readers are counted in _endReaderCount, both under
     * _statesLock; the merge is complete when the two counts are equal.
     */
    @Volatile
    private var _readerCount = 0
    @Volatile
    private var _endReaderCount = 0
    private val _statesLock = ReentrantLock()
    private val _finished = _statesLock.newCondition()
    /**
     * Sum of the source rows read by readers that have already ended.
     */
    private var _sourceRowCount = 0L

    init {
        // Throws IllegalArgumentException when the filter contains no dynamic calc, so this
        // session is only built for that case.
        require(expandedFilterUnit.containDynamicCalc)
        val cube = cubeWorkspace.metadata
        //查询全部维度及第一个度量，使用展开后的过滤条件
        val newQuery = Query().apply {
            dimensions.addAll(cube.dimensions)
            measures.add(cube.measures[0])
            filter = expandedFilterUnit.expandedFilter
        }

        _realQuerySession = cubeWorkspace.createQuerySession(newQuery, isParallel)
        // The scan produces the stored filter and the shield masker, and the mapper below consumes
        // both.
        val storedFilterBuilder = AggShieldRuleFilterBuilder(cube)
        storedFilterBuilder.scanForDynamicCalc(
                expandedFilterUnit.dynamicCalcUnit,
                expandedFilterUnit.matchBitmapTypes,
                newQuery.filter
        )

        _mapper = DynamicCalcAggMapper(
                expandedFilterUnit.dynamicCalcUnit,
                cube,
                storedFilterBuilder.storedFilter,
                query.filter as IDimensionKeysFilter? ?: AlwaysTrueDimensionKeysFilter,
                storedFilterBuilder.aggShieldRuleMasker,
                isSimpleFilter)
        _computingWorkspace = DynamicCalcWorkspace(cube, resourcePool)
    }

    /**
     * Checks the end count once without the lock and again under it, so no reader registers once
     * any reader has ended; in that case an empty reader is returned.
     */
    fun createDynamicCalcReader(): IDynamicCalcReader {
        if (_endReaderCount > 0)
            return EmptyDynamicCalcReader

        val reader = DynamicCalcReader(query)

        _statesLock.withLock {
            if (_endReaderCount > 0)
                return EmptyDynamicCalcReader
            _readerCount++
        }
        return reader
    }

    private inner class DynamicCalcReader(query: Query) : IDynamicCalcReader, Closeable {
        private val _computingResourceContainer = _computingWorkspace.createComputingResource()
        private val _queryReader: IQueryReader
        /**
         * Moves only forward: 0 reads stored rows from the source, 1 reads the merged result, 2
         * means done.
         */
        private var _state = 0 //0:source reader, 1:merge result reader, 2:end
        private var _currentItr: IDynamicCalcReader
        /**
         * Counted for this reader alone and added to the session total when the reader ends.
         */
        private var _sourceRowCount = 0L

        init {
            // Each resource opened here goes into the list, so an exception closes everything
            // opened so far and is then rethrown.
            val list = ArrayList<AutoCloseable>()
            val resources = ManagedResourceList(list)
            try {
                val cube = cubeWorkspace.metadata
                _queryReader = resources.put(_realQuerySession.createReader())
                val rowKeyFields = _queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
                val reader = RowKeyReader(cube, rowKeyFields)
                // Throws unless the query has at least one measure; only the first measure is
                // read.
                require(query.measures.count >= 1)

                val mainMeasure = query.measures[0]
                val measureField = _queryReader.selectFields[mainMeasure.name] as IMeasureSelectField

                // Reads the source in batches of 64 reused entries; the lambda copies each row key
                // and measure value and returns how many entries it filled, so 150 rows give
                // batches of 64, 64 and 22.
                val rowsItr = BatchResourceIterator(
                        _queryReader,
                        Array(64, { MutableKeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(reader.cube), null) }),
                        { source, array, size ->
                            var i = 0
                            while (i < size && source.next()) {
                                _sourceRowCount++
                                val item = array[i++]
                                reader.fill((item.key!!).array)
                                item.setValue(measureField.current)
                            }
                            i
                        }
                )
                val seqBuilder = _mapper.createMapRowIteratorBuilder()
                // Expands each source row into the target items the mapper builds for it.
                val targetItr = FlatMapIterator(rowsItr, DynamicCalcSessionDynamicCalcReaderTargetItrClosure(seqBuilder))
                val tempCube = _computingResourceContainer.getTempCube(mainMeasure, expandedFilterUnit.equalityComparer)
                val strategy = AggAddOrUpdateStrategy2()
                val continueToken = CancellableToken.continueToken
                // A true result passes the item to the caller; a false result consumes the item
                // into the temp cube and drops it from the stream.
                val fixedRowItr = targetItr.filterSource {
                    val currentRow = rowsItr.current
                    val targetKey = currentRow.key!!
                    var measureValue = currentRow.value
                    val target = it.target
                    if (target.isStored) {
                        return@filterSource true  //在原始表直接处理的不用再处理
                    }
                    //已经是0值了，后面也不需要再处理
                    if (!DragonEngine.isDefaultValue(measureValue)) {
                        // PLUS keeps the value and SUBTRACT negates it, so a value of 5 mapped
                        // with SUBTRACT adds -5 under the target key; any other operator throws.
                        measureValue = when (target.operator) {
                            AggOperators.PLUS ->
                                DragonEngine.plus(measureValue)

                            AggOperators.SUBTRACT ->
                                DragonEngine.negate(measureValue)

                            else -> throw NotSupportedException("not support ${target.operator}")
                        }
                        tempCube.addOrUpdate(targetKey, measureValue, strategy)
                    }
                    // The result is ignored, so cancellation is observed but rows keep being
                    // consumed.
                    continueToken.canContinue()  //只检查取消状态，不中断处理
                    false
                }

                // Yields the stored targets first; the dynamic targets are only available after
                // the merge.
                _currentItr = StoredReader(fixedRowItr, rowsItr)
            } catch (ex: Exception) {
                for (res in list) {
                    res.close()
                }
                throw ex
            }
        }

        override val currentDimensionKey: IDimensionKeys
            get() = _currentItr.currentDimensionKey

        override val currentValue: Any?
            get() = _currentItr.currentValue

        override fun next(): Boolean {
            // Once state 2 is reached, next always returns false without touching the iterator.
            if (_state < 2 && _currentItr.next()) {
                return true
            }

            when (_state) {
                0 -> {
                    _mergeTask.submit(_computingResourceContainer.getTempCube())
                    // The state is set to 1 before signalling so that close does not count this
                    // reader's end a second time.
                    _state = 1
                    signalQueryReaderClosed(_sourceRowCount)
                    // Blocks until every registered reader has ended, then streams the merged
                    // entries.
                    _currentItr = waitMergeResult()
                    if (_currentItr.next()) {
                        return true
                    }
                    _state = 2
                }
                1 -> {
                    _state = 2
                }
            }
            return false
        }

        override fun close() {
            // Signals only while the reader is still in state 0, so each reader adds to the end
            // count at most once.
            if (_state == 0) {
                signalQueryReaderClosed(_sourceRowCount)
            }
        }

        private fun signalQueryReaderClosed(sourceRowCount: Long) {
            // The source reader is closed before the lock is taken; under the lock, the reader
            // whose end makes the counts equal fetches the merge result.
            _queryReader.close()
            _statesLock.withLock {
                _endReaderCount++
                this@DynamicCalcSession._sourceRowCount += sourceRowCount
                if (_readerCount == _endReaderCount) {
                    _mergeResult = _mergeTask.getResult()?.iterator()
                    _finished.signalAll()
                }
            }
        }

        private fun waitMergeResult(): IDynamicCalcReader {
            // On a select worker thread with more than one reader, an empty reader is returned, so
            // merged rows are not emitted from that thread.
            if (OlapContext.tryGetContext(IContinueToken::class.java) is SelectWorkerStater
                    && this@DynamicCalcSession._readerCount > 1)
            //在子线程中且有多个reader时直接返回空reader
                return EmptyDynamicCalcReader
            val continueToken = CancellableToken.continueToken
            _statesLock.lockInterruptibly()
            try {
                // Polls every 10 ms until all readers have ended or the continue token stops; if
                // the result is still null after that, an empty reader is returned.
                while (_readerCount != _endReaderCount && continueToken.canContinue())
                    _finished.await(10, TimeUnit.MILLISECONDS)
            } finally {
                _statesLock.unlock()
            }
            return _mergeResult?.let { BatchLockedMapReader(cubeWorkspace.metadata, it) } ?: EmptyDynamicCalcReader
        }
    }

    override fun createReader(): IQueryReader = DynamicCalcQueryReader(query, createDynamicCalcReader())
    override fun getLockTime() = _realQuerySession.getLockTime()

    /**
     * Closes the source session and the computing workspace; readers that are still open are not
     * closed here.
     */
    override fun close() {
        _realQuerySession.close()
        _computingWorkspace.close()
    }

    private class AggAddOrUpdateStrategy2 : IAddOrUpdateStrategy<Any?> {
        /**
         * Enables modify-on-collision, so an existing value and a new value under the same key
         * become DragonEngine.add(current, newValue).
         */
        override val supportModifiedValue
            get() = true

        override fun modifiedValue(current: Any?, newValue: Any?): Any? {
            return DragonEngine.add(current, newValue)
        }
    }

    /**
     * Includes only the readers that have already ended.
     */
    fun getSourceRowCount(): Long {
        return _sourceRowCount
    }
}
