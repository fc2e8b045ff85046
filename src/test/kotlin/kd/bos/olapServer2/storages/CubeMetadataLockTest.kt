/*
 * Checks CubeMetadataLock across two threads: the test thread takes read or write locks, and a
 * single worker thread tries to take locks while they are held. hasHolder is checked after each
 * acquire and release.
 */
package kd.bos.olapServer2.storages

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * 元数据锁：读锁之间可共存，写锁与其它线程的读锁、写锁互斥
 */
class CubeMetadataLockTest {
    /**
     * A single thread, so every inOtherThread call runs on the same thread, which is never the
     * test thread.
     */
    private val other = Executors.newSingleThreadExecutor()

    /**
     * Waits up to 10 seconds; anything the body throws comes back wrapped in ExecutionException.
     */
    private fun <T> inOtherThread(body: () -> T): T = other.submit<T> { body() }.get(10, TimeUnit.SECONDS)

    private fun assertWriteLockTimesOut(lock: CubeMetadataLock) {
        // A write lock that cannot be taken within 50 ms throws a RuntimeException, which is the
        // wrapped cause.
        val ex = assertThrows(ExecutionException::class.java) { inOtherThread { lock.getWriteLock(50, TimeUnit.MILLISECONDS) } }
        assertTrue(ex.cause is RuntimeException)
    }

    @Test
    fun writeLockExcludesReadersAndWritersOfOtherThreads() {
        val lock = CubeMetadataLock()
        assertFalse(lock.hasHolder())

        // Reading the property takes a read lock, which close releases.
        val read = lock.readLock
        assertTrue(lock.hasHolder())
        // 其它线程可再取读锁，但取不到写锁
        inOtherThread { lock.tryGetReadLock().also { assertNotNull(it) }!!.close() }
        assertWriteLockTimesOut(lock)
        read.close()
        assertFalse(lock.hasHolder())

        lock.enterWrite {
            assertTrue(lock.hasHolder())
            // tryGetReadLock returns null instead of waiting while a write lock is held.
            assertNull(inOtherThread { lock.tryGetReadLock() })
            assertWriteLockTimesOut(lock)
        }
        // After enterWrite returns, another thread can take the write lock.
        inOtherThread { lock.getWriteLock(1, TimeUnit.SECONDS).close() }
        assertFalse(lock.hasHolder())
        other.shutdown()
    }
}
