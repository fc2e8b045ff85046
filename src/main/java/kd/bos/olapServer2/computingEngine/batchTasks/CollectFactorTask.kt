/*
 * Collects the stored values of every factor that the given computing units depend on and writes
 * them into the shared target list. The constructor merges the distinct factors into one OR filter
 * of per-factor AND filters over the cube's dimensions and opens a query session on the main
 * measure. executeJobCore reads that query in batches and hands the rows to a subclass, which
 * pairs each row with a target key and unit. Rows rejected by the valid-data and stored filters
 * are dropped, and the rest become CalcUnitFactor records. With no factors, the task closes itself
 * during construction and never creates a session.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer2.tools.Res

/**
 * isSimpleFilter is only passed on to the query session builder.
 */
abstract class CollectFactorTask(protected val computingWorkspace: ComputingWorkspace, protected val units: UnitDependencyMapperContainer.UnitContainer, private val isSimpleFilter: Boolean) : ComputingTask() {

    private val _query: Query
    private val _querySession: IQuerySession?
    private val _storedFilter: StoredFilter?
    private val _validFilter: IDimensionKeysFilter

    init {
        val factors = getFactors(units)
        val dims = computingWorkspace.cube.dimensions
        val orFilter = OrFilter()
        // The task closes but the constructor still runs to the end: the loop does nothing, and
        // the session stays null because isClosed is already set.
        if (factors.isEmpty()) {
            this.close()
        }
        for (factor in factors) {
            val andFilter = AndFilter()
            // Position i of a factor belongs to dims[i], so factor data must follow the cube's
            // dimension order.
            val itr = 0 until factor.count
            for (i in itr) {
                val dim = dims[i]
                val factorMemberIndex = factor[i]
                // A negative index means the factor does not fix this dimension. For factor [3,
                // -1] over dimensions A and B, the branch is In(A, A.members[3]) plus the
                // computing level's filter on B, if one exists; otherwise B is unrestricted.
                if (factorMemberIndex > -1) {
                    andFilter.add(In(dim, dim.members[factorMemberIndex]))
                } else {
                    val filter = computingWorkspace.computingLevel.filter[dim]
                    if (filter != null) {
                        andFilter.add(In(dim, *filter.toTypedArray()))
                    }
                }
            }

            orFilter.add(andFilter)
        }
        _query = Query()
        _query.filter = orFilter
        _query.includeDynamicMemberWhenNullFilter = computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter
        for (dim in computingWorkspace.cube.dimensions)
            _query.dimensions.add(dim)
        _query.measures.add(computingWorkspace.mainMeasure)
        val cube = computingWorkspace.cube
        // Without dynamic calculation no shield-rule builder runs, so _storedFilter stays null.
        val builder = if (dynamicCalcEnabled) AggShieldRuleFilterBuilder(cube) else null
        builder?.scanForLambda(units, computingWorkspace.computingLevel.filter)
        _storedFilter = builder?.storedFilter

        _validFilter = cube.validDataRules.validFilter
        _querySession = if (this.isClosed) null
        else DynamicCalcQuerySessionBuilder.createQuerySession(
            computingWorkspace.cubeWorkspace,
            computingWorkspace.resourcePool,
            _query,
            true,
            isSimpleFilter)
    }

    protected override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        // This throws if the constructor closed the task because it found no factors.
        val queryReader = _querySession!!.createReader()
        val source = createSource(queryReader)
        val target = createSourceFilter(source)

        // use closes the reader even if writing fails or the token stops the loop early.
        queryReader.use {
            val targetList = computingWorkspace.sharedResourceContainer.targetList
            val writer = targetList.createWriter()
            val token = CancellableToken.continueToken

            // A cancelled token ends the loop, but the rows written so far are still flushed.
            while (target.next() && token.canContinue()) {
                // Source properties are read after target.next() accepted the row, so they
                // describe the current filtered row.
                val factor = CalcUnitFactor(source.targetKey, source.factorUnit.unitSequence, source.targetKeyIndexAtMainCube, source.factorUnit.factor.id, source.value)
                writer.add(factor)
            }

            writer.flush()
        }
    }

    private fun createSource(queryReader: IQueryReader): IKeyUnitPairIterator {
        val rowKeyFields = queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
        val reader = RowKeyReader(computingWorkspace.cube, rowKeyFields)
        val measureField = queryReader.selectFields[this.computingWorkspace.mainMeasure.name] as IMeasureSelectField
        val nullKeyValue = KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(reader.cube), null)
        // Fills reused 64-entry batches. The lambda skips rows whose measure is null and returns
        // how many slots it filled; a count below size means the reader has no more rows.
        val rowsItr1 = BatchResourceIterator(queryReader, Array(64) { nullKeyValue })
        { source, array, size ->
            var i = 0
            while(i < size && source.next()) {
                val measure = measureField.current
                if(measure != null) {
                    // Each kept row needs its own key. A shared key's array would be overwritten
                    // by reader.fill, and that would change entries already stored in the batch.
                    val item = SimpleRowKey(reader.cube)
                    reader.fill(item.array)
                    array[i++] = KeyValueEntry(item, measure)
                }
            }
            i
        }
        return createSourceCore(rowsItr1)
    }

    protected abstract fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator

    private fun createSourceFilter(source: IKeyUnitPairIterator): IIterator {
        // Each call works on its own clone of the stored filter, joined with the cube's valid-data
        // filter.
        val validFilter = _validFilter and _storedFilter?.clone()
        return source.filterSource {
            val factor = source.factorUnit.factor
            // A factor that is itself a target aborts the whole job with an exception naming the
            // target key.
            if (factor.isTarget) {
                throw Res.getRuntimeException(Res.CollectFactorTask_1, source.targetKey)
            } else {
                validFilter.match(source.targetKey)
            }
        }
    }

    /**
     * LinkedHashSet drops factor data shared by several units and keeps first-seen order, so the
     * OR filter has one branch per distinct factor.
     */
    private fun getFactors(units: Iterable<IComputingUnit>): Array<OverrideData> {
        val result = LinkedHashSet<OverrideData>()
        for(unit in units)
            for(factor in unit.factors)
                result.add(factor.data)

        return result.toTypedArray()
    }

    override fun closeCore() {
        _querySession?.close()
    }

    /**
     * A task with no session reports a lock time of zero.
     */
    override val lockTime: Long get() {
        return _querySession?.getLockTime() ?: 0L
    }
}
