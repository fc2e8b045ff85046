/*
 * Read/write lock contract for cube data. Each lock is taken as a Closeable handle and released by
 * closing that handle.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

interface ICubeDataLock {

    val writeLock: Closeable

    fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable

    val readLock: Closeable

    fun notHasWriter(): Boolean

    fun notHasReader(): Boolean

    val hasQueuedThreads: Boolean
}
