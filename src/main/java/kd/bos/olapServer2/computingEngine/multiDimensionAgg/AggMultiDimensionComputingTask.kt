/*
 * Runs one multi-dimension aggregation unit. It queries the main measure over rows restricted to
 * the unit's factor members and filters, then maps each row through a dependency mapper into
 * targets, each with an operator. The signed values are accumulated into a temp cube through
 * AggAddOrUpdateStrategy. The init block builds the query, the shield-rule masker and the query
 * session once; executeJobCore then opens a reader from that session, and closeCore closes the
 * session.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import java.io.Closeable

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

internal open class AggMultiDimensionComputingTask(protected val cubeWorkspace: CubeWorkspace, protected val filter: DimensionFilterCollection, protected val unit: MultiDimensionAggComputingUnit, protected val mainMeasure: Measure) : ComputingTask() {

    protected val cube: Cube = cubeWorkspace.metadata
    protected val mapper: MultiDimensionAggDependencyMapper
    private val _querySession: IQuerySession
    protected val validFilter: IDimensionKeysFilter

    override val lockTime: Long
        get() = _querySession.getLockTime()

    /**
     * Order matters: the shield-rule scan reads the query's filter and must finish before its
     * masker is handed to the mapper, and the session is built from that same query.
     */
    init {
        val query = createQuery()
        val aggRuleBuilder = AggShieldRuleFilterBuilder(this.cube)
        aggRuleBuilder.scanForMultiDimensionAgg(unit, query.filter)
        this.mapper = MultiDimensionAggDependencyMapper(unit, aggRuleBuilder.aggShieldRuleMasker)
        this._querySession = this.cubeWorkspace.createQuerySession(query, true)
        this.validFilter = cube.validDataRules.validFilter
    }

    /**
     * Restricts each factor dimension to its member list, then adds the task filter and any extra
     * filters; it selects every cube dimension plus only the main measure, so each row carries a
     * full row key.
     */
    private fun createQuery(): Query {
        val builder = QueryBuilder(this.cube)
        val factors = unit.factors
        while (factors.hasNext()) {
            val pair = factors.next()
            val dim = pair.first
            val members = pair.second
            builder.addFilter(dim, members.toTypedArray())
        }

        builder.addFilter(this.filter)
        val exFilters = unit.exFilters
        if (exFilters != null) builder.addFilter(exFilters)
        builder.query.dimensions.addAll(this.cube.dimensions)
        builder.query.measures.add(this.mainMeasure)
        return builder.query
    }

    protected fun createSource(): Pair<IQueryReader, IReferenceIterator<Map.Entry<SimpleRowKey, Any?>>> {
        val queryReader = this._querySession.createReader()
        val rowKeyFields = queryReader.selectFields
            .filterIsInstance<IDimensionSelectField>()
            .toTypedArray()
        val reader = RowKeyReader(cube, rowKeyFields)
        val measureField = queryReader.selectFields.get(this.mainMeasure.name) as IMeasureSelectField
        val _src: IReferenceIterator<Map.Entry<SimpleRowKey, Any?>> = BatchResourceIterator(
                queryReader,
                Array(64) {
                    MutableKeyValueEntry<SimpleRowKey, Any?>(
                            SimpleRowKey(cube),
                            null
                    )
                },
                { source, entities, size ->
                    var count = 0
                    while (count < size) {
                        if (source.next()) {
                            val entry = entities[count]
                            // Copies the current row's dimension values into the entry's key array
                            // and stores the measure value beside it.
                            reader.fill(entry.key.array)
                            entry.setValue(measureField.current)
                        } else break
                        count++
                    }
                    count
                })
        return Pair(queryReader, _src)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCube = res.getTempCube(this.mainMeasure)
            val (queryReader, source) = createSource()
            (queryReader as Closeable).use {
                val seqBuilder = this.mapper.createMapRowIteratorBuilder()
                val strategy = AggAddOrUpdateStrategy()
                // A single result with a negative target index is passed to every write; only its
                // measureValue changes for each target.
                val result = ComputingResult(targetKeyIndexAtMainCube = -2L)
                val token = CancellableToken.continueToken
                var factorCount: Long = 0
                while (source.next() && token.canContinue()) {
                    val currentRow = source.current
                    val targetItr = seqBuilder.createIterator(currentRow.key)
                    while (targetItr.next()) {
                        factorCount++
                        val measureValue: Any?
                        measureValue = when (targetItr.operator) {
                            AggOperators.PLUS -> DragonEngine.plus(currentRow.value)
                            AggOperators.SUBTRACT -> DragonEngine.negate(currentRow.value)
                            else -> throw NotSupportedException("not support " + targetItr.operator)
                        }
                        val targetKey = currentRow.key
                        // Default values, as judged by DragonEngine, are skipped, and so are keys
                        // that fail the cube's valid-data filter; the write goes to the row's own
                        // key.
                        if (!DragonEngine.isDefaultValue(measureValue) && this.validFilter.match(targetKey)) {
                            result.measureValue = measureValue
                            tempCube.addOrUpdate(targetKey, result, strategy)
                        }
                    }
                }

                // factorCount counts every mapped target, skipped ones included, and is added to
                // the shared context once after the loop.
                ctx.factorCount.addAndGet(factorCount)
            }
        } catch (e: Exception) {
            // Any failure is rethrown wrapped together with the unit and the original message.
            throw Res.getRuntimeException(Res.ComputingTaskException_1, e, unit, e.message)
        }

    }

    /**
     * Closing the session is left to closeCore, since executeJobCore only closes the reader it
     * opened.
     */
    override fun closeCore() {
        this._querySession.close()
    }

}
