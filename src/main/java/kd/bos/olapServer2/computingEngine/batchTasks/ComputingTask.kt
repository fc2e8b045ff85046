/*
 * The base for work split across pool threads. The caller runs onStarting, then each worker calls
 * executeJob with its own resources, and close ends the task. Once the task is closed, executeJob
 * does nothing.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.computingEngine.thread.OlapThreadPoolExecutor

/**
 * 批量计算任务：由多个工作线程各调用一次 executeJob，共同完成同一任务（各线程有自己的资源容器）
 */
abstract class ComputingTask : Closeable {

    /**
     * Volatile, so a close on one thread is visible to workers checking the flag in executeJob.
     */
    @Volatile
    private var _isClosed = false

    val isClosed: Boolean
        get() = _isClosed

    open fun getName(): String = javaClass.simpleName

    /**
     * 任务等待读锁的时间
     */
    open val lockTime: Long
        get() = 0L

    /**
     * 各工作线程开始执行前调用一次
     */
    open fun onStarting() {
    }

    /**
     * 在一个工作线程中执行任务，已关闭（没有要处理的内容）的任务不再执行
     */
    fun executeJob(res: ComputingResourceContainer, ctx: ComputingContext) {
        if (!_isClosed) {
            executeJobCore(res, ctx)
        }
    }

    protected abstract fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext)

    protected open fun closeCore() {
    }

    override fun close() {
        // Once the flag is set, later close calls skip closeCore.
        if (!_isClosed) {
            _isClosed = true
            closeCore()
        }
    }

    override fun toString(): String = getName()

    companion object {
        /**
         * 计算任务与并行查询共用的线程池
         */
        val executor: OlapThreadPoolExecutor = OlapThreadPoolExecutor(
            availableProcessors,
            availableProcessors,
            60L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            DefaultThreadFactory("computingThread-")
        ).apply { allowCoreThreadTimeOut(true) }
    }
}
