/*
 * Runs four threads against LockFreeStack and LockFreeQueue, then drains each structure on one
 * thread and compares the sorted contents with every value that was pushed. Each thread pushes its
 * own range, t*20000 up to t*20000+19999, so any lost or duplicated item shows up in the
 * comparison. The queue test also checks that a queue with discarding enabled keeps only its first
 * block of items.
 */
package kd.bos.olapServer2.collections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * 无锁栈/队列在并发 CAS 重试（SpinWait 自旋）下不丢不重
 */
class LockFreeCollectionsTest {
    private val threadCount = 4
    private val perThread = 20000

    /**
     * All threads wait on one latch, so their pushes and pops overlap instead of running one after
     * another. Each join waits at most 60 seconds.
     */
    private fun runConcurrently(action: (Int) -> Unit) {
        val start = CountDownLatch(1)
        val threads = (0 until threadCount).map { t -> thread { start.await(); action(t) } }
        start.countDown()
        threads.forEach { it.join(60000) }
    }

    @Test
    fun concurrentPushesToTheStackAreAllPoppedOnce() {
        val stack = LockFreeStack<Int>()
        runConcurrently { t -> repeat(perThread) { stack.push(t * perThread + it) } }
        val popped = ArrayList<Int>()
        // The elvis break ends the loop at the first null from tryPop, so the stack is drained
        // completely.
        while (true) popped.add(stack.tryPop() ?: break)
        assertEquals((0 until threadCount * perThread).toList(), popped.sorted())
        assertTrue(stack.isEmpty())
    }

    @Test
    fun concurrentPushAndPopOnTheStackLoseNothing() {
        val stack = LockFreeStack<Int>()
        val popped = Array(threadCount) { ArrayList<Int>() }
        runConcurrently { t ->
            repeat(perThread) {
                stack.push(t * perThread + it)
                // A thread may pop a value that another thread pushed. Whatever the pops miss is
                // drained afterwards, so the union must still be each value exactly once.
                stack.tryPop()?.let { v -> popped[t].add(v) }
            }
        }
        val all = popped.flatMap { it }.toMutableList()
        while (true) all.add(stack.tryPop() ?: break)
        assertEquals((0 until threadCount * perThread).toList(), all.sorted())
    }

    @Test
    fun concurrentPushesToTheQueueArePoppedOnceAndDiscardedBeyondTheBlockSize() {
        // The block size equals the total of 80000 pushes, so the first check expects nothing to
        // be discarded.
        val queue = LockFreeQueue<Int>(threadCount * perThread)
        runConcurrently { t -> repeat(perThread) { queue.push(t * perThread + it) } }
        val items = ArrayList<Int>()
        queue.popTo(items)
        assertEquals((0 until threadCount * perThread).toList(), items.sorted())
        assertTrue(queue.isEmpty)
        assertNull(queue.tryPop())

        val small = LockFreeQueue<Int>(2, allowDiscard = true)
        (1..5).forEach { small.push(it) }
        val kept = ArrayList<Int>()
        small.popTo(kept)
        // With block size 2 and discarding allowed, pushes 3 to 5 are dropped, and popTo hands
        // back the two kept items in the order 2, 1.
        assertEquals(listOf(2, 1), kept)
    }
}
