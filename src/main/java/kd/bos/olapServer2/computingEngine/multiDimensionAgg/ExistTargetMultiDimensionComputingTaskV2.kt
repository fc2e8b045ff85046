/*
 * Collects the rows that qualify as existing targets of one multi-dimension aggregation unit into
 * the shared aggregation result list. At construction it builds a query that filters the cube by
 * the unit's targets, by the given dimension filter and by any extra filters, and selects every
 * cube dimension plus the row index. It scans the unit's shield rules into a stored filter and
 * opens a query session. Execution reads each row as an AggResult and writes only the rows whose
 * key the stored filter does not match. closeCore releases the query session, and lockTime is read
 * from it.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult

class ExistTargetMultiDimensionComputingTaskV2(private val computingWorkspace: ComputingWorkspace, cubeWorkspace: CubeWorkspace, private val filter: DimensionFilterCollection, private val unit: MultiDimensionAggComputingUnit) : ComputingTask() {
    val cube = cubeWorkspace.metadata

    private val _storedFilter: StoredFilter
    private val _querySession: IQuerySession

    init {
        // The query must exist before the shield rule scan, because the builder reads the query's
        // own filter.
        val query = this.createQuery()
        val builder = AggShieldRuleFilterBuilder(cube).also {
            it.scanForMultiDimensionAgg(this.unit, query.filter)
        }
        // This is kept as a template; each execution works on a clone of it.
        this._storedFilter = builder.storedFilter
        this._querySession = cubeWorkspace.createQuerySession(query, true)
    }


    private fun createQuery(): Query {
        val builder = QueryBuilder(cube).also {
            for (item in unit.targets) {
                // Each target pair adds one filter, built from its first element and from its
                // second element converted to an array.
                it.addFilter(item.first, item.second.toTypedArray())
            }
            it.addFilter(filter)
            unit.exFilters?.let { exFilters ->
                it.addFilter(exFilters)
            }

            // Selecting every cube dimension lets each row fill a full key array; the row index
            // field comes after them, and createSource relies on that order.
            it.query.dimensions.addAll(cube.dimensions)
            it.query.includeRowIndexField = true
        }
        return builder.query
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<AggResult>> {
        val queryReader = _querySession.createReader()

        // All select fields except the trailing row index field are dimension fields
        val fields = queryReader.selectFields.run { Array(count - 1) { i -> this[i] as IDimensionSelectField } }
        val reader = RowKeyReader(cube, fields)
        val dimensionCount = cube.dimensions.count

        val rowIndexField = queryReader.selectFields.get("__rowIndex__") as IRowIndexSelectField

        // The lambda runs once per row and allocates a new key array each time, so no two
        // AggResults share a key array.
        return Pair(queryReader, ReferenceMapIterator2(queryReader) {
            val array = IntArray(dimensionCount)
            reader.fill(array)
            return@ReferenceMapIterator2 AggResult(null, SimpleRowKey(cube, array), rowIndexField.current)
        })
    }


    override fun closeCore() {
        _querySession.close()
    }

    override fun getName(): String {
        return super.getName() + "[" + unit + "]"
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {

        val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
        val pair = createSource()
        // The clone lets this run use the filter without changing the shared _storedFilter.
        val isStoredFilter = _storedFilter.clone()
        val continueToken = CancellableToken.continueToken
        pair.first.use {
            // On cancellation the loop ends early, but the rows added so far are still flushed.
            while (pair.second.next() && continueToken.canContinue()) {
                val currentRow = pair.second.current
                if (!isStoredFilter.match(currentRow.key)) {
                    tempCubeWriter.add(currentRow)
                }
            }
            // Flushing inside use writes out pending rows before the reader is closed.
            tempCubeWriter.flush()
        }
    }

    override val lockTime: Long
        get() {
            return this._querySession.getLockTime()
        }
}
