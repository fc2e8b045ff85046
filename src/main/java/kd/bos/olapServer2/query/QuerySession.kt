/*
 * Builds row-index iterators for a query over a cube workspace, either for one caller through
 * build or shared across threads through buildForParallel. Both paths run buildSelectFields, which
 * records the members of each dimension filter so that getDimensionFilterMembers can look them up
 * later. The parallel path creates a single QueryExecutionPlan under double-checked locking and
 * may run it in advance.
 */
package kd.bos.olapServer2.query

import java.util.HashMap

import kd.bos.olapServer2.computingEngine.batchTasks.LongBatchLockedResourceIterator
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

public class QuerySession(val workspace: AbstractCubeWorkspace, val query: Query, private val filter: Filter?) {

    /**
     * Takes the filter from the query itself.
     */
    constructor(workspace: AbstractCubeWorkspace, query: Query) : this(workspace, query, query.filter)

    private val top = query.top;

    private val dimensionFilterMembersCache = HashMap<Dimension, Collection<Member>>()

    fun build(res: TaskResourceContainer, rowCount: Long): IRowIndexIterator {
        val plan = QueryExecutionPlan(rowCount, filter);

        val result = plan.build(res);

        // The member cache is filled only here, so getDimensionFilterMembers returns null for
        // every dimension until build has been called.
        buildSelectFields();

        return result
    }

    //#region Parallel

    @Volatile
    private var _sharedQueryExecutionPlan: QueryExecutionPlan? = null

    /**
     * This value reaches the shared plan only when that plan is first created, so changes made
     * after the first buildForParallel call have no effect on it.
     */
    private var _parallelSegmentLength: Long = Spliterator.defaultSegmentLength

    var parallelSegmentLength: Long
        get() {
            return _parallelSegmentLength
        }
        set(value) {
            require(value > 0) { "value error $value" }
            _parallelSegmentLength = value
        }

    /**@property 提前执行的全部或者部分数据*/
    @Volatile
    private var _sharedRowIndexItr: IRowIndexIterator? = null

    fun buildForParallel(resProvider: ITaskResourceContainerProvider, rowCount: Long): IRowIndexIterator {
        // Only a query with no row limit (top == 0) can be split across threads.
        require(this.top == 0L) { "top value must equals zero." }

        // Double-checked locking: the volatile read skips the lock once a plan exists, and the
        // second read inside synchronized stops two threads from each creating a plan.
        val qp = _sharedQueryExecutionPlan
                ?: synchronized(this) {
                    _sharedQueryExecutionPlan
                            ?: QueryExecutionPlan(rowCount, filter).also { qp ->
                                qp.parallelSegmentLength = _parallelSegmentLength

                                buildSelectFields()

                                //提前执行部分数据
                                if (rowCount < 10000000) {
                                    var queryResContainer = resProvider.sharedResourceContainer
                                    _sharedRowIndexItr = qp.build(queryResContainer)
                                }

                                // This is written last, after _sharedRowIndexItr. Because both
                                // fields are volatile, a thread that sees the plan without taking
                                // the lock also sees the iterator that was run in advance.
                                _sharedQueryExecutionPlan = qp
                            }
                }

        var sharedRowIndexItr = _sharedRowIndexItr
        if (sharedRowIndexItr == null) {
            var queryResContainer = resProvider.currentThreadResourceContainer
            // When nothing ran in advance, each thread builds its own parallel iterator with its
            // own thread's resource container.
            return qp.buildForParallel(queryResContainer)
        } else {
            // Each caller gets a separate wrapper, but all of them wrap the same shared iterator.
            return LongBatchLockedResourceIterator(sharedRowIndexItr)
        }
    }

    //#endregion

    //region Filter

    private fun buildSelectFields() {
        if (filter is DimensionFilter) {
            val dimension = filter.dimension;
            val members = filter.members

            dimensionFilterMembersCache[dimension] = members
        } else if (filter is AndFilter) {
            val children = filter.children

            // Only direct DimensionFilter children are recorded, and nested AndFilters are not
            // searched. If two children name the same dimension, the later one overwrites the
            // earlier.
            while (children.hasNext()) {
                val child = children.next()
                if (child is DimensionFilter) {
                    val dimension = child.dimension;
                    val members = child.members

                    dimensionFilterMembersCache[dimension] = members
                }
            }
        }
    }

    /**
     * Returns null for a dimension that has no dimension filter.
     */
    fun getDimensionFilterMembers(dimension: Dimension): Collection<Member>? {
        return dimensionFilterMembersCache[dimension];
    }

    //endregion
}
