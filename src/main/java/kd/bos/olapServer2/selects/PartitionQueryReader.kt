/*
 * Reads the partitions handed out by a PartitionQuerySession one after another as a single reader.
 * The select fields are proxies built once from the query and rebound to each partition's
 * workspace and field builder when reading moves there. next draws from the current partition's
 * row iterator; when that runs out it exits the partition's job and asks the session for the next
 * partition, first through the first-loop call and then through the ordinary one.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

/**
 *
 * 组合分区多个查询为一个查询读取器
 *
 */
internal class PartitionQueryReader(private val session: PartitionQuerySession) : IQueryReader {

    private val _selectFields : ISelectFieldCollection
    private var _currentPartitionJob : ConcurrentQueryJob<PartitionCubeWorkspace, PartitionConcurrentQueryTask>? = null
    private var _currentQueryIterator : IRowIndexIterator = IRowIndexIterator.Empty
    init {
        _selectFields = SelectFieldCollection.createPartitionProxySelectFields(session.query)
    }

    override val selectFields: ISelectFieldCollection get() = _selectFields

    override fun next(): Boolean {
        if(_currentQueryIterator.next())
            return true

        return nextPartitionCubeWorkspace()
    }

    private var _isFirstLoopPartition = true

    private fun nextPartitionCubeWorkspace() : Boolean{
        while(true) {
            var currentPartitionIndex = -1
            if (_currentPartitionJob != null) {
                _currentPartitionJob!!.exit()
                currentPartitionIndex = _currentPartitionJob!!.task.index
            }
            var partition: PartitionConcurrentQueryTask? = null
            // First-loop partitions come first; once they run out, the ordinary pass starts again
            // from index -1.
            if (_isFirstLoopPartition) {
                partition = session.getNextCubeQueryPartitionOnFirstLoop(currentPartitionIndex)
                if (partition == null) {
                    _isFirstLoopPartition = false
                    _currentPartitionJob = null
                    currentPartitionIndex = -1
                }
            }
            val nextCubePartition = partition ?: session.getNextCubeQueryPartition(currentPartitionIndex)
            ?: return false

            val nextJob = ConcurrentQueryJob(nextCubePartition)
            _currentPartitionJob = nextJob

            val res = nextJob.currentThreadResourceContainer
            // Parallel sessions build the iterator from the whole job, others only from its
            // resource container.
            val currentItr = if (session.isParallel) {
                nextCubePartition.querySession.buildForParallel(nextJob, nextCubePartition.rowCount)
            } else {
                nextCubePartition.querySession.build(res, nextCubePartition.rowCount)
            }

            // A partition with no rows is skipped; its job stays current, so the next round exits
            // it.
            if (!currentItr.next()) continue

            val fieldsBuilder = SelectFieldCollectionBuilder(res, nextCubePartition.rowCount, currentItr)
            with(PartitionSelectFieldCollection) { _selectFields.updateProxyField(
                nextCubePartition.cubeWorkspace,
                fieldsBuilder,
                nextCubePartition.querySession) }
            // The iterator already stands on its first row, so returning true exposes that row.
            _currentQueryIterator = currentItr
            break
        }
        return true
    }

    override fun close() {
        _currentPartitionJob?.close()
    }
}
