/*
 * Base for one job within a ConcurrentQueryTask. Construction acquires the workspace data read
 * lock and adds the wait time to the task. The job lazily creates its own resource container and
 * exposes the task's shared one. Closing leaves the task and releases the lock.
 */
package kd.bos.olapServer2.selects

import java.io.Closeable

import kd.bos.olapServer2.query.ITaskResourceContainerProvider
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

import kotlin.system.measureNanoTime

open class ConcurrentQueryJob<TWorkspace : AbstractCubeWorkspace, TTask : ConcurrentQueryTask<TWorkspace>>
(val task: TTask) : ITaskResourceContainerProvider, Closeable {

    private var _readLock: Closeable? = null
    private var _currentThreadResourceContainer: TaskResourceContainer? = null
    private var _isClosed: Boolean = false

    init {
        // Getting readLock may block; measureNanoTime records that wait in nanoseconds, and the
        // task sums it across jobs.
        val lockTime = measureNanoTime { _readLock = task.cubeWorkspace.dataLock.readLock }
        task.addLockTime(lockTime)
    }

    protected val splitCount: Long
        get() = task.splitCount

    protected val rowCount: Long
        get() = task.rowCount

    override val currentThreadResourceContainer: TaskResourceContainer
        get() {
            // The container is created on first access and reused afterwards; this getter takes no
            // lock.
            var container = _currentThreadResourceContainer
            if (container == null) {
                container = TaskResourceContainer(task.splitCount, task.rowCount, task.cubeWorkspace.dataStorage)
                _currentThreadResourceContainer = container
            }
            return container
        }

    override val sharedResourceContainer: TaskResourceContainer
        get() = task.sharedResourceContainer

    /**
     * Closes the job and returns false, so next() can end with iterator.next() || exit().
     */
    fun exit() = false.apply {
        close()
    }

    override fun close() {
        // The flag makes close idempotent, so each job decrements the task's user count and
        // releases its lock at most once.
        if (!_isClosed) {
            task.exit()
            _readLock?.close()
            _isClosed = true
        }
    }
}
