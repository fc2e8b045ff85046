/*
 * Tests OlapThreadPoolExecutor with one worker thread and an unbounded queue. One test checks that
 * a task's exception reaches the caller of get. The other checks that OlapFutureTask.isStarting
 * stays false while a task waits in the queue and becomes true once the worker takes it. Each test
 * shuts the executor down in finally, so a failed assertion leaves no worker thread behind.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class OlapThreadPoolExecutorTest {

    /**
     * Core and maximum size are both 1 and the queue is unbounded, so a second task waits while
     * the first runs.
     */
    private fun createExecutor() = OlapThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue(), DefaultThreadFactory("olapTest-"))

    @Test
    fun taskFailureReachesTheWaiter() {
        val executor = createExecutor()
        try {
            val future = executor.submit(Callable<Int> { throw IllegalStateException("boom") })
            // submit returns the executor's own OlapFutureTask, and the second test relies on this
            // cast.
            assertTrue(future is OlapThreadPoolExecutor.OlapFutureTask<*>)
            // The exception thrown inside the task arrives wrapped in ExecutionException, with the
            // original IllegalStateException as its cause.
            val ex = assertThrows<ExecutionException> { future.get(10, TimeUnit.SECONDS) }
            assertTrue(ex.cause is IllegalStateException)
            assertEquals("boom", ex.cause!!.message)
        } finally {
            executor.shutdownNow()
        }
    }

    @Test
    fun queuedTaskIsStartingOnlyOnceAThreadRunsIt() {
        val executor = createExecutor()
        try {
            val release = CountDownLatch(1)
            // The first task holds the only worker on the latch, so the second task can only sit
            // in the queue.
            val first = executor.submit { release.await() } as OlapThreadPoolExecutor.OlapFutureTask<*>
            val second = executor.submit(Callable { 2 }) as OlapThreadPoolExecutor.OlapFutureTask<*>
            // This is checked before the latch opens, while the second task is still queued.
            assertFalse(second.isStarting)
            release.countDown()
            assertEquals(2, second.get(10, TimeUnit.SECONDS))
            // After the second task's result arrives, both tasks have been taken by the worker.
            assertTrue(first.isStarting)
            assertTrue(second.isStarting)
        } finally {
            executor.shutdownNow()
        }
    }
}
