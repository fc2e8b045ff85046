/*
 * Wraps a lock the caller has already acquired so that closing it unlocks exactly once; later
 * closes do nothing.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock

/**
 * 锁定义
 */
internal class LockInstance(private val lock: Lock) : Closeable {
    private var _isClosed = false

    override fun close() {
        if(!_isClosed) {
            lock.unlock()
            _isClosed = true
        }
    }

    override fun toString(): String = "$lock\tisClosed:$_isClosed"
}
