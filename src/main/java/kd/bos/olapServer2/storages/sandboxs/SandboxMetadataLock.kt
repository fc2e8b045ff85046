/*
 * Provides the metadata lock for sandbox mode on top of one ReentrantLock. Read and write locks
 * take the same exclusive lock, so readers and writers run one at a time. Each acquired lock is a
 * LockInstance that marks beings active when it is taken and again when it is released. enterRead
 * and enterWrite run a body between acquire and release. A timed write acquisition throws.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.storages.Beings
import kd.bos.olapServer2.storages.ICubeMetadataLock

import kotlin.io.use

/**
 * sandbox模式下的metadataLock
 */
internal class SandboxMetadataLock : ICubeMetadataLock {
    override val beings = Beings()

    //通过lock同步
    private val lock = ReentrantLock()

    /**
     * Unlocks only on its first close, so closing it twice cannot unlock the lock twice.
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
    }

    override fun <T> enterWrite(updateBody: () -> T): T = this.writeLock.use {
        updateBody()
    }

    override fun <T> enterRead(readBody: () -> T): T = this.readLock.use {
        readBody()
    }


    override val writeLock: Closeable get() {
        this.lock.lock()
        return LockInstance(this.lock, this.beings)
    }

    override fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable {
        throw NotSupportedException("SandboxMetadataLock not supported getWriteLock timeout.");
    }

    override val readLock: Closeable get() {
        this.lock.lock()
        return LockInstance(this.lock, this.beings)
    }


    /**
     * Returns null instead of waiting when another thread holds the lock.
     */
    override fun tryGetReadLock(): Closeable? {
        val lock = this.lock
        return if (lock.tryLock()) {
            LockInstance(lock, this.beings)
        } else null
    }

    /**
     * True while any thread holds the lock, whether it was taken for reading or for writing.
     */
    override fun hasHolder(): Boolean {
        return this.lock.isLocked();
    }
}
