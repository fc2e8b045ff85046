/*
 * Merges submitted work counts into one background run loop on a shared thread pool. submit adds
 * to a counter and starts a run only when the counter was zero. The run loop calls runCore again
 * and again, taking one off the counter per call, until the counter reaches zero or the executor
 * is closed. close sets the flag, then takes the lock handed to runCore, so it waits for any
 * runCore that holds that lock.
 */
package kd.bos.olapServer2.storages.gc

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

abstract class ZipTaskExecutor<TContext> {
    companion object {
        private val taskExecutor = ThreadPoolExecutor(1,
            availableProcessors,
            5,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(8),
            DefaultThreadFactory("zipThread-"),
            ThreadPoolExecutor.CallerRunsPolicy()).apply {
            // Lets even the single core thread exit after 5 idle seconds, so an idle pool holds no
            // threads.
            allowCoreThreadTimeOut(true)
        }
    }

    private val _taskCount = AtomicLong()
    private val _runCoreLock = ReentrantLock()

    @Volatile
    private var _isClosed = false

    val isClosed: Boolean
        get() = _isClosed

    fun submit(context: TContext, count: Long) {
        // getAndAdd returns the prior value, so only the step up from zero starts a runner:
        // submitting 3 onto 0 starts one, and submitting 2 while 3 are pending starts none.
        val oldTaskCount = _taskCount.getAndAdd(count)
        onSubmit(context, oldTaskCount, count)
        if (oldTaskCount == 0L) {
            taskExecutor.submit { run(context) }
        }
    }

    protected abstract fun onSubmit(context: TContext, oldTaskCount: Long, newTaskCount: Long)

    protected abstract fun runCore(context: TContext, runLock: Lock)

    protected abstract fun onError(context: TContext, ex: Throwable)

    private fun run(context: TContext) {
        try {
            var taskCount = _taskCount.get()
            while (taskCount > 0 && !_isClosed) {
                if (!_isClosed) {
                    runCore(context, _runCoreLock)
                    taskCount = _taskCount.decrementAndGet()
                }
            }
        }
        catch (ex: Throwable) {
            onError(context, ex)
            // The failed call still takes one off the counter, and a fresh run is submitted if
            // work remains and the executor is still open.
            if (_taskCount.decrementAndGet() > 0L && !_isClosed) {
                taskExecutor.submit { run(context) }
            }
        }
    }

    fun close() {
        if (_isClosed) return

        _isClosed = true

        // Waits until a running runCore has released the lock.
        _runCoreLock.withLock {
        }
    }
}
