/*
 * Guards cube metadata with a ReentrantReadWriteLock and returns each hold as a Closeable, to be
 * released with use. Every acquire and every first release stamps beings, so the last activity
 * time stays current for unloading idle cubes. The blocking readLock and writeLock getters acquire
 * on every access; getWriteLock can time out, tryGetReadLock can fail at once, and hasHolder tells
 * whether any thread currently holds either lock.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.tools.Res

/**
 * cube的元数据锁：读锁可并发持有，写锁与所有读锁、写锁互斥（可重入）。
 * 每次取得或释放锁都记录活动时间(beings)，gc据此判断cube是否长时间未使用而卸载。
 */
class CubeMetadataLock : ICubeMetadataLock {
    override val beings = Beings()

    private val lock = ReentrantReadWriteLock()

    /**
     * Wraps one hold of a lock; the _isClosed flag makes a repeated close a no-op, so the lock is
     * unlocked at most once.
     */
    private class LockInstance constructor(private val lock: Lock, private val beings: Beings) : Closeable {
        private var _isClosed = false

        init {
            beings.active()
        }

        override fun close() {
            if (!_isClosed) {
                lock.unlock()
                _isClosed = true
                beings.active()
            }
        }

        override fun toString(): String = "$lock\tisClosed:$_isClosed"
    }

    /**
     * use releases the lock even when the body throws.
     */
    override fun <T> enterWrite(updateBody: () -> T): T = this.writeLock.use {
        updateBody()
    }

    override fun <T> enterRead(readBody: () -> T): T = this.readLock.use {
        readBody()
    }

    /**
     * Each read of this property blocks for and takes the write lock, so it must be read once and
     * closed once.
     */
    override val writeLock: Closeable
        get() {
            val writeLock = lock.writeLock()
            writeLock.lock()
            return LockInstance(writeLock, beings)
        }

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        val writeLock = lock.writeLock()
        // On timeout no lock is held and an exception is thrown instead of returning null.
        if (writeLock.tryLock(timeout, unit)) {
            return LockInstance(writeLock, beings)
        }
        throw Res.getRuntimeException(Res.OlapMetadataLockException_1, timeout)
    }

    override val readLock: Closeable
        get() {
            val readLock = lock.readLock()
            readLock.lock()
            return LockInstance(readLock, beings)
        }

    override fun tryGetReadLock(): Closeable? {
        val readLock = lock.readLock()
        // Returns null when a writer holds the lock or the read lock cannot be taken at once.
        return if (readLock.tryLock()) LockInstance(readLock, beings) else null
    }

    override fun hasHolder(): Boolean {
        // Counts holds by any thread, not just the current one.
        return lock.isWriteLocked || lock.readLockCount > 0
    }
}
