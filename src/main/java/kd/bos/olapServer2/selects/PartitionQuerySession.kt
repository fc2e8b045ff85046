/*
 * Runs one query across a cube that is split into partition workspaces. On construction it
 * optimizes the query's filter and walks the partitions that MatchCubeWorkspaceIterator matches
 * against it. Each matched partition that has rows is wrapped in a PartitionConcurrentQueryTask,
 * with its own QuerySession and a sequential index. Readers from createReader claim tasks by
 * scanning forward from an index and calling tryEnter, so the task array is the state shared by
 * all readers. close closes every task, and getLockTime adds up their lock times.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.query.match.MatchCubeWorkspaceIterator
import kd.bos.olapServer2.query.models.ModelOptimizer
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

class PartitionQuerySession(val cube: Cube, val query: Query, subCubeWorkspaces: Array<PartitionCubeWorkspace>,
                            val isParallel: Boolean
) : IQuerySession {
    /**
     * Built once in init, and partitions with no rows are left out. Each task's index equals its
     * position in this array, because indices are handed out in the order tasks are added.
     */
    private val _cubeQueryPartitions: Array<PartitionConcurrentQueryTask>
    override fun createReader(): IQueryReader {
        return PartitionQueryReader(this)
    }

    /**
     * First-pass scan that starts just after currentIndex (-1 starts at position 0). It returns
     * the first task that passes canQuickEnter and then tryEnter. Because of short-circuiting,
     * tryEnter is not called on tasks that fail canQuickEnter, so those are skipped instead of
     * retried. Returns null once the end of the array is passed.
     */
    internal fun getNextCubeQueryPartitionOnFirstLoop(currentIndex: Int): PartitionConcurrentQueryTask? {
        var i = currentIndex + 1
        var selectedPartition: PartitionConcurrentQueryTask
        while (i < _cubeQueryPartitions.size) {
            selectedPartition = _cubeQueryPartitions[i]
            if (selectedPartition.canQuickEnter() && selectedPartition.tryEnter()) {
                return selectedPartition
            }
            i++
        }
        return null
    }

    /**
     * Same forward scan without the canQuickEnter check, so any task that tryEnter accepts is
     * returned; null when none remain after currentIndex.
     */
    internal fun getNextCubeQueryPartition(currentIndex: Int): PartitionConcurrentQueryTask? {
        var i = currentIndex + 1
        while (i < _cubeQueryPartitions.size) {
            if (_cubeQueryPartitions[i].tryEnter()) {
                return _cubeQueryPartitions[i]
            }
            i++
        }
        return null
    }

    /**
     * Total of every task's lockTime; 0 when no partition had rows.
     */
    override fun getLockTime(): Long {
            var result: Long = 0
            for (item in _cubeQueryPartitions) {
                result += item.lockTime
            }
            return result
        }

    override fun close() {
        for (item in _cubeQueryPartitions) {
            item.close()
        }
    }

    init {
        // The optimized filter is written back into the shared Query, so the matching below and
        // every partition QuerySession use the optimized form.
        query.filter = ModelOptimizer(query.filter).optimize()
        val matchPartitionQueryIterator = MatchCubeWorkspaceIterator(query.filter, cube, subCubeWorkspaces)
        val bufList: MutableList<PartitionConcurrentQueryTask> = ArrayList()
        var matchPartitionQuerySession: QuerySession?
        var index = 0
        while (matchPartitionQueryIterator.next()) {
            val subWorkspace = matchPartitionQueryIterator.curWorkspace
            val partitionFilter = matchPartitionQueryIterator.curFilter
            var curQuery: Query = query
            // 只为有数据的分区创建查询任务
            if (subWorkspace.rowCount > 0) {
                // Each partition gets its own session, combining the shared query with the
                // partition-specific filter produced by the iterator.
                matchPartitionQuerySession = QuerySession(subWorkspace, curQuery, partitionFilter)
                // index advances only when a task is created, so with partitions of 5, 0 and 7
                // rows the tasks get indices 0 and 1 with no gap.
                bufList.add(PartitionConcurrentQueryTask(matchPartitionQuerySession, index++, subWorkspace))
            }
        }
        _cubeQueryPartitions = bufList.toTypedArray()
    }
}
