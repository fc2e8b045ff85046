/*
 * Extends ConcurrentTask with workspace data. Split and row counts are read from the resource pool
 * once, at construction. A shared resource container is created lazily, and the lock wait time
 * reported by jobs is accumulated.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

open class ConcurrentQueryTask<T : AbstractCubeWorkspace>(val cubeWorkspace: T) : ConcurrentTask() {
    private var _sharedContainer: TaskResourceContainer? = null

    val splitCount = cubeWorkspace.resourcePool.splitCount

    val rowCount = cubeWorkspace.resourcePool.rowCount


    val sharedResourceContainer: TaskResourceContainer
        get() {
            require(!isClosed)
            // Double-checked creation: the first read takes no lock, and the second check under
            // the monitor keeps concurrent callers from building two containers. Access after
            // close fails the require.
            return _sharedContainer ?: synchronized(this) {
                _sharedContainer ?: TaskResourceContainer(
                        splitCount, rowCount, cubeWorkspace.resourcePool.dataStorage)
                        .also { _sharedContainer = it }
            }
        }


    var lockTime: Long = 0
        private set

    fun addLockTime(time: Long) {
        lockTime += time
    }

    /**
     * Drops the shared container reference once the task closes.
     */
    override fun closeSharedRes() {
        super.closeSharedRes()
        _sharedContainer = null
    }
}
