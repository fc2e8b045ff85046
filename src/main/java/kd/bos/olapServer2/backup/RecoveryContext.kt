/*
 * Runs recovery work on a fixed thread pool and lazily opens the cube's workspace. The pool size
 * comes from the workspace's partition count, or from a default when no workspace exists yet.
 * Callers submit tasks, call waitTasks to block until all of them finish, and then close.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.min

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * 恢复时使用的上下文, 管理 CubeWorkspace 以及并行执行的任务
 */
internal class RecoveryContext(val cubePath: String) : Closeable {
    /**
     * Null until cubeWorkspace is first read, so close only closes a workspace that was actually
     * opened.
     */
    private var _cubeWorkspace: CubeWorkspace? = null
    val cubeWorkspace: CubeWorkspace
        get() = _cubeWorkspace ?: CubeWorkspace(cubePath).apply { _cubeWorkspace = this }

    fun getRealWorkspace(partitionName: String): AbstractCubeWorkspace =
            cubeWorkspace.partitionWorkspaces.getOrCreate(partitionName)

    private val _tasks = mutableListOf<Future<*>>()
    private val threadSize: Int
        get() {
            // If no workspace has been opened yet, this is -1, and the default branch applies. For
            // example, with no workspace and 16 processors the pool gets 8 threads. With 4
            // partitions it gets 4.
            val partitionSize = _cubeWorkspace?.partitionWorkspaces?.maxPartitionSize ?: -1

            return if (partitionSize > 0) {
                min(partitionSize, availableProcessors)
            } else {
                val defaultMaxPartitionSize = 8
                min(availableProcessors, defaultMaxPartitionSize)
            }
        }

    /**
     * threadSize is read only once, when the pool is first used, so partitions added later do not
     * resize it.
     */
    private val _executor by lazy { Executors.newFixedThreadPool(threadSize) }

    fun submitTask(task: () -> Unit) {
        // Captured on the submitting thread so each worker runs inside the caller's context.
        val mainOlapContext = OlapContext.currentContext

        val future = _executor.submit {
            OlapContext.newContext(mainOlapContext, task, { ex ->
                // 异常可能来自当前线程, 也可能来自取消处理; 标记取消后不再抛出
                OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
            })
        }

        _tasks.add(future)
    }

    fun waitTasks() {
        // Blocks on each future in submission order.
        _tasks.forEach {
            it.get()
        }

        CancellableToken.continueToken.canContinue()
    }

    private var _isClosed = false

    /**
     * The _isClosed flag makes repeated calls do nothing. Running tasks get at most 5 seconds
     * before the workspace is closed anyway.
     */
    override fun close() {
        if (!_isClosed) {
            _executor.shutdown()
            _executor.awaitTermination(5, TimeUnit.SECONDS)
            _cubeWorkspace?.close()

            _isClosed = true
        }
    }
}
