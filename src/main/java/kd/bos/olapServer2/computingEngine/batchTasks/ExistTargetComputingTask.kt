/*
 * Selects the cube rows that match the targets of a set of computing units, then streams them into
 * the shared target list as calculation factors. The constructor turns each qualifying unit's
 * target into a dimension filter, merges these into one OR, ANDs the result with the computing
 * level filter, and opens a query session unless no unit qualified. executeJobCore reads rows in
 * batches, drops keys the optional stored filter rejects, tags each key with its unit's sequence,
 * and flushes the writer. closeCore releases the session.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor

class ExistTargetComputingTask(private val computingWorkspace: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer, isSandboxEnv: Boolean) : ComputingTask() {
    private val _query: Query
    private val _querySession: IQuerySession?
    private val _map: UnitDependencyMapperContainer.Mapper
    private val _storedFilter: StoredFilter?

    init {

        this._map = units.createMapper()
        val cube = computingWorkspace.cubeWorkspace.metadata

        val dims = cube.dimensions

        val orFilter = ArrayList<Filter>()
        for (unit in units) {
            val andFilter = ArrayList<DimensionFilter>()
            val target = unit.target
            // Outside a sandbox, units in Full compute mode add no filter, so their targets are
            // not queried here.
            if (!isSandboxEnv && unit.computeMode === ComputeMode.Full) {
                continue
            }
            // Entry i of the target is a member index into dimension i, and -1 leaves that
            // dimension open. For example, target [3, -1, 0] yields In(dim0, member 3) AND
            // In(dim2, member 0).
            for (i in 0..target.count - 1) {
                val dim = dims[i]
                if (target[i] > -1)
                    andFilter.add(In(dim, dims[i].members[target[i]]))
            }

            val filter: Filter = when (andFilter.size) {
                // A target with every entry -1 would match the whole cube, so it is rejected
                // instead.
                0 -> throw RuntimeException("no target")
                1 -> andFilter[0]
                else -> AndFilter().also { filter -> andFilter.forEach { filter.add(it) } }
            }
            orFilter.add(filter)
        }

        // When every unit was skipped, the task closes itself, and isClosed then stops the query
        // session from being created below.
        if (orFilter.isEmpty())
            close()

        val sameDimension = if (orFilter.size > 0) (orFilter[0] as? DimensionFilter)?.dimension else null

        // Targets on a single dimension merge into one member list instead of an OR of filters
        val factorFilter = if (sameDimension != null && orFilter.all { it is DimensionFilter && it.dimension === sameDimension })
            DimensionFilter(sameDimension).also { orFilter.forEach { inner -> it.members.addAll((inner as DimensionFilter).members) } }
        else
            OrFilter().also { orFilter.forEach { inner -> it.add(inner) } }

        val queryBuilder = QueryBuilder(cube)

        val query = queryBuilder.query
        // addFilter places the computing level filter in query.filter. If that yields a filter, it
        // is ANDed with the unit filter; otherwise the unit filter stands alone.
        queryBuilder.addFilter(computingWorkspace.computingLevel.filter)
        val cmdFilter = query.filter
        queryBuilder.query.filter = if (cmdFilter != null) AndFilter().also { all ->
            all.add(cmdFilter)
            all.add(factorFilter)
        } else factorFilter

        // Selecting every dimension plus the row index lets createSource rebuild a full key and
        // the row's position in the main cube.
        for (dim in cube.dimensions)
            query.dimensions.add(dim)
        query.includeRowIndexField = true
        this._query = query

        // Only with dynamic calc enabled is a filter built from the agg shield rules of these
        // units. Otherwise it stays null and no row is skipped.
        this._storedFilter = if (!dynamicCalcEnabled) null else AggShieldRuleFilterBuilder(computingWorkspace.cube).also { it.scanForLambda(units, computingWorkspace.computingLevel.filter) }.storedFilter

        _querySession = if (isClosed) null else computingWorkspace.cubeWorkspace.createQuerySession(this._query, true)
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>>> {
        // Requires a session, which exists only when init found at least one qualifying unit.
        val queryReader = _querySession!!.createReader()

        val selects = queryReader.selectFields.let {
            // All select fields but the last are cast to dimension fields. The last one is the row
            // index added by includeRowIndexField.
            Array(it.count - 1, { index -> it[index] as IDimensionSelectField })
        }
        val cube = computingWorkspace.cube
        val reader = RowKeyReader(cube, selects)

        val dimensionCount = cube.dimensions.count

        val rowIndexField = queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField

        // The batch iterator gets a pool of 512 preallocated entries. Each row is turned into an
        // entry from a fresh IntArray of member indexes paired with the current row index.
        return queryReader to BatchResourceIterator(queryReader, Array(512) { KeyValueEntry(SimpleRowKey(cube), -1L) }) { _ ->
            val array = IntArray(dimensionCount)
            reader.fill(array)
            KeyValueEntry(SimpleRowKey(cube, array), rowIndexField.current)
        }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        var (queryReader, source) = createSource()
        // Each run matches against its own clone rather than the instance held by the task.
        val storedFilter: IDimensionKeysFilter? = _storedFilter?.clone()

        queryReader.use {
            val tempInputRowList = computingWorkspace.sharedResourceContainer.targetList.createWriter()
            val continueToken = CancellableToken.continueToken

            // The loop ends at the end of the data or on cancellation. Rows added before either
            // point are still flushed.
            while (source.next() && continueToken.canContinue()) {
                val (targetKey, targetKeyIndexAtMainCube) = source.current

                if (storedFilter != null && !storedFilter.match(targetKey)) continue

                tempInputRowList.run {
                    // findUnitByTarget resolves which unit the key belongs to, and that unit's
                    // sequence is stored with the key and its main-cube row index.
                    add(CalcUnitFactor(targetKey, _map.findUnitByTarget(targetKey).unitSequence, targetKeyIndexAtMainCube, -1, null))
                }
            }

            // Flushing inside use writes the buffered factors before the reader is closed.
            tempInputRowList.flush()
        }
    }

    override fun closeCore() {
        _querySession?.close()
    }

    /**
     * A task that never opened a session reports no lock time.
     */
    override val lockTime: Long
        get() = _querySession?.getLockTime() ?: 0
}
