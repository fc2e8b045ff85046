/*
 * Query task for one numbered partition; canQuickEnter returns true at most once, and only while
 * the task is open, has data, has no users and its workspace lock has no writer.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

/**
 *
 * 分区并发查询任务
 *
 */
internal class PartitionConcurrentQueryTask(
    val querySession: QuerySession,
    val index : Int,
    subWorkspace: PartitionCubeWorkspace) : ConcurrentQueryTask<PartitionCubeWorkspace>(subWorkspace) {

    @Volatile
    private var _canQuickEnter : Boolean = true

    fun canQuickEnter() : Boolean{
        if(!isClosed && !isNotMoreData && userCount<=0 &&
            _canQuickEnter && cubeWorkspace.dataLock.notHasWriter()){
            _canQuickEnter = false
            return true
        }
        return false
    }
}
