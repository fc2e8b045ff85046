/*
 * Makes the pool's threads: each one is a daemon named by the prefix plus a counter that starts at
 * 1 for each factory, runs at normal priority, and joins the thread group of whoever built the
 * factory.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * 线程池使用的线程工厂：线程名为 名称前缀 + 序号，均为后台线程
 */
class DefaultThreadFactory(private val namePrefix: String) : ThreadFactory {

    private val _threadNumber = AtomicInteger(1)
    private val _group: ThreadGroup = Thread.currentThread().threadGroup

    override fun newThread(r: Runnable): Thread {
        // With prefix "calc-" the threads are named "calc-1", "calc-2" and so on; a stack size of
        // 0 asks for no particular size.
        val thread = Thread(_group, r, namePrefix + _threadNumber.getAndIncrement(), 0)
        thread.isDaemon = true
        if (thread.priority != Thread.NORM_PRIORITY)
            thread.priority = Thread.NORM_PRIORITY
        return thread
    }
}
