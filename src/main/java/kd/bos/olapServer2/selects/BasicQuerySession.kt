/*
 * Wraps one query over a workspace. The filter is optimized once, each createReader call hands out
 * a reader bound to one shared concurrent task, and close ends that task.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.query.models.ModelOptimizer
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class BasicQuerySession(private val workspace: AbstractCubeWorkspace, private val query: Query,
                        private val isParallel: Boolean) : IQuerySession {
    private val _realQuerySession: QuerySession
    private val _queryTask: ConcurrentQueryTask<AbstractCubeWorkspace>

    init {
        // The filter is replaced on the query itself before QuerySession is built, so the session
        // sees the optimized form.
        query.filter = ModelOptimizer(query.filter).optimize()

        _realQuerySession = QuerySession(workspace, query)
        _queryTask = ConcurrentQueryTask(workspace)
    }

    override fun createReader(): IQueryReader {
        // An empty reader is returned when the task refuses entry, because it is closed or already
        // drained, or when the pool holds zero rows.
        return if (!_queryTask.tryEnter() || _queryTask.rowCount <= 0)
            EmptyQueryReader(query)
        else
            BasicQueryReader(_realQuerySession, _queryTask, isParallel)
    }

    override fun close() {
        _queryTask.close()
    }

    override fun getLockTime(): Long {
        return _queryTask.lockTime
    }
}
