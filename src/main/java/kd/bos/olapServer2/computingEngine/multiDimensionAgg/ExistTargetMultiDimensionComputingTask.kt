/*
 * Finds the stored rows that fall within a multi-dimension aggregation unit's targets and records
 * their row indexes in a temporary cube for the main measure. Construction builds the query,
 * derives a stored filter from shield rules for the unit, and opens a query session. Each run
 * reads rows in batches, skips those the stored filter matches, and writes the rest. closeCore
 * closes the session, and lockTime reports the session's lock time.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

internal class ExistTargetMultiDimensionComputingTask (
    cubeWorkspace: CubeWorkspace,
    private val filter: DimensionFilterCollection,
    private val unit: MultiDimensionAggComputingUnit,
    private val mainMeasure: Measure) : ComputingTask() {

    private val cube = cubeWorkspace.metadata
    private val _querySession: IQuerySession
    private val _storedFilter: StoredFilter

    init {
        val query = createQuery()
        val builder = AggShieldRuleFilterBuilder(this.cube)
        // The scan needs the finished query's filter, so the query is built first.
        builder.scanForMultiDimensionAgg(unit, query.filter)
        _storedFilter = builder.storedFilter
        _querySession = cubeWorkspace.createQuerySession(query, true)
    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        // Each target pairs a dimension with the members it is limited to.
        unit.targets.forEach {
            builder.addFilter(it.first, it.second.toTypedArray())
        }

        builder.addFilter(filter)
        val exFilters = unit.exFilters
        if (exFilters != null) {
            builder.addFilter(exFilters)
        }

        // Every cube dimension is selected so each row yields a full key, and the row index field
        // is added for the lookup by name in createSource.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.includeRowIndexField =true
        return builder.query;
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<MutableMap.MutableEntry<SimpleRowKey, Long>>> {
        val queryReader = _querySession.createReader()
        // All select fields except the last are cast to dimension fields; the row index field is
        // found by name on the next line.
        val reader = RowKeyReader(cube, Array(queryReader.selectFields.count - 1) { queryReader.selectFields[it] as IDimensionSelectField })
        val rowIndexField = queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField
        // Sixty-four preallocated entries are refilled for each batch; the lambda copies each
        // row's key and row index into the next entry and returns how many it filled.
        val source = BatchResourceIterator<MutableMap.MutableEntry<SimpleRowKey, Long>, MutableKeyValueEntry<SimpleRowKey, Long>, IQueryReader>(queryReader,
            Array(64) {MutableKeyValueEntry(SimpleRowKey(this.cube), -1)}
            ) { rd, entitys, size ->
            var count = 0
            while (count < size && rd.next()) {
                val entry = entitys[count]
                reader.fill(entry.key.array)
                entry.setValue(rowIndexField.current)

                count++;
            }

            return@BatchResourceIterator count
        }

        return queryReader to source;
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (queryReader, source) = createSource()

        // Each run matches against its own copy of the stored filter.
        val isStoredFilter = _storedFilter.clone()
        queryReader.use {
            val tempCube = res.getTempCube(mainMeasure)

            // One result object serves every row, and only its target index changes.
            val computingResult = ComputingResult(null, 0)
            val continueToken = CancellableToken.continueToken
            while (source.next() && continueToken.canContinue()) {
                val currentRow = source.current
                // Rows the stored filter matches are left out; every other row's key is added with
                // its row index.
                if (isStoredFilter.match(currentRow.key).not()) {
                    computingResult.targetKeyIndexAtMainCube = currentRow.value
                    tempCube.addOrUpdate(currentRow.key, computingResult)
                }
            }
        }
    }

    /**
     * Closes the session opened at construction, while each run's reader is closed by its own use
     * block.
     */
    override fun closeCore() {
        _querySession.close()
    }

    override val lockTime: Long get() {
        return _querySession.getLockTime()
    }

    override fun getName(): String {
        return super.getName() + "[" +  unit.toString() + "]"
    }
}
