/*
 * Coordinates access to cube data: a writer holds the write lock of a fair ReentrantReadWriteLock,
 * while a reader only raises a shared counter. Callers poll notHasWriter, notHasReader and
 * hasQueuedThreads to see which side is active.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.tools.Res

class CubeDataLock : ICubeDataLock {
    /**
     * Fair mode, so the lock is granted to the longest-waiting thread rather than to whichever
     * thread grabs it first.
     */
    private val lock = ReentrantReadWriteLock(true)

    private val readCounter = AtomicInteger()

    override val writeLock: Closeable
        get() {
            val writeLock = lock.writeLock()
            writeLock.lock()
            return LockInstance(writeLock)
        }

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        val writeLock = lock.writeLock()
        if (writeLock.tryLock(timeout, unit))
            return LockInstance(writeLock)
        else
            throw Res.getRuntimeException(Res.CubeDataLockException_1, timeout)
    }

    override val readLock: Closeable
        get() {
            // Readers never touch the read-write lock, so their presence is visible only through
            // notHasReader.
            readCounter.incrementAndGet()
            return ReadCounterInstance(readCounter)
        }

    override fun notHasWriter(): Boolean {
        return !lock.isWriteLocked
    }

    override val hasQueuedThreads: Boolean
        get() = lock.hasQueuedThreads()

    override fun notHasReader(): Boolean {
        return readCounter.get() == 0
    }

    private class ReadCounterInstance(private val readCounter: AtomicInteger) : Closeable {
        /**
         * Guards against a repeated close, so closing the same instance twice lowers the counter
         * only once.
         */
        private var isClosed: Boolean = false
        override fun close() {
            if (!isClosed) {
                readCounter.decrementAndGet()
                isClosed = true
            }
        }
    }
}
