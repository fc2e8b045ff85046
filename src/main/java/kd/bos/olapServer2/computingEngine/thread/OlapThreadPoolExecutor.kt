/*
 * Builds a ThreadPoolExecutor that wraps every task made through newTaskFor in an OlapFutureTask.
 * AbstractExecutorService uses newTaskFor for submit, invokeAll and invokeAny, so their futures
 * can report whether a worker has taken the task. Plain execute keeps the raw Runnable and returns
 * no future.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 计算与并行查询共用的线程池，提交的任务均包装为 OlapFutureTask
 */
class OlapThreadPoolExecutor(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory) {

    override fun <T> newTaskFor(runnable: Runnable, value: T): RunnableFuture<T> {
        return OlapFutureTask(runnable, value)
    }

    override fun <T> newTaskFor(callable: Callable<T>): RunnableFuture<T> {
        return OlapFutureTask(callable)
    }

    /**
     * 可知道是否已经开始执行的任务：
     * 等待者只等待已开始的任务，尚在队列中的任务不会占用等待者（避免线程池耗尽时互相等待）
     */
    class OlapFutureTask<V> : FutureTask<V> {

        /**
         * Used by submit(Callable), invokeAll and invokeAny.
         */
        constructor(callable: Callable<V>) : super(callable)

        /**
         * Used by submit(Runnable) and submit(Runnable, result), which give the future the value
         * it returns on success.
         */
        constructor(runnable: Runnable, result: V) : super(runnable, result)

        /**
         * Volatile so a waiting thread sees the flag set by the worker without a lock.
         */
        @Volatile
        private var _isStarting = false

        /**
         * 任务是否已被线程取出开始执行
         */
        val isStarting: Boolean
            get() = _isStarting

        /**
         * The flag is set before super.run and is never cleared. A worker that takes a cancelled
         * task still marks it started, even though FutureTask.run then returns at once.
         */
        override fun run() {
            _isStarting = true
            super.run()
        }
    }
}
