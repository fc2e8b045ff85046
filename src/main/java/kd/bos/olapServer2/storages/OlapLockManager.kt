/*
 * Coordinates access to cubes by name through per-cube entries plus one shared read-write state
 * lock. Names are uppercased before use as keys, so names differing only in case share one entry.
 * lock hands out an exclusive entry that is removed again on close. markIsFormal turns the entries
 * for a collection's cubes into formal ones, which closing does not release and which make lock
 * fail for that name.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kd.bos.olapServer2.metadata.CubeEntryCollection
import kd.bos.olapServer2.tools.Res

class OlapLockManager {

    private val _locks = ConcurrentHashMap<String, CubeLock>()
    private val _stateLock = ReentrantReadWriteLock()

    class CubeLock(private val cubeName: String, private val owner: OlapLockManager): Closeable {

        private var _isFormal = false

        val IsFormal: Boolean
            get() = _isFormal

        fun markIsFormal() {
            _isFormal = true
        }

        // A formal entry stays in the map after close; only a non-formal one removes its name from
        // the owner.
        override fun close() {
            if (!this._isFormal) {
                this.owner.release(this.cubeName)
            }
        }
    }

    val stateLock: ReentrantReadWriteLock
        get() = _stateLock

    fun <T> enterWrite(action: () -> T): T {
        val lock = this._stateLock
        val readLock = lock.readLock()

        // ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so the current
        // thread's read holds are released first. If the thread already holds the write lock, its
        // read holds are kept, since a writer may take the write lock again while holding reads.
        val readHoldCount = if (lock.writeHoldCount == 0) { lock.readHoldCount } else { 0 }
        repeat(readHoldCount) {
            readLock.unlock()
        }

        val writeLock = this._stateLock.writeLock()
        writeLock.lock()

        try {
            return action()
        } finally {
            // Read holds are taken back before the write lock is released, which the lock permits
            // as a downgrade. The thread thus leaves with the same read holds it entered with.
            repeat(readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    fun <T> enterRead(action: () -> T): T {
        val readLock = this._stateLock.readLock()
        readLock.lock()
        try {
            return action()
        } finally {
            readLock.unlock()
        }
    }

    fun markIsFormal(cubes: CubeEntryCollection) {
        for (cubeName in cubes.names) {
            val name = cubeName.uppercase()
            val item = this._locks.getOrPut(name) { CubeLock(name, this) }
            item.markIsFormal()
        }
        // Formal entries whose names are not in the collection are removed; non-formal entries
        // stay regardless of name.
        this._locks
            .filterKeys { !cubes.contains(it) }
            .filterValues { it.IsFormal }
            .keys
            .toTypedArray()
            .forEach {
                this._locks.remove(it)
            }
    }

    fun lock(cubeName: String): CubeLock {
        val name = cubeName.uppercase()

        val item = CubeLock(name, this)
        // The existing entry is read first. If there is none, putIfAbsent returns null when this
        // call inserted item, or returns the entry another thread inserted in the meantime.
        val pre = this._locks[name] ?: this._locks.putIfAbsent(name, item)
        return when {
            pre == null -> item
            // A formal entry and another caller's open lock both make this call throw instead of
            // waiting.
            pre.IsFormal -> throw Res.getRuntimeException(Res.OlapLockManagerException_1, name)
            else -> throw RuntimeException(Res.CubeRecoveryException_1)
        }
    }

    private fun release(cubeName: String) {
        this._locks.remove(cubeName.uppercase())
    }


}
