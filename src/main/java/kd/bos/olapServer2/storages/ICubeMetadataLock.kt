/*
 * Read/write lock over cube metadata. It offers body-wrapping enterRead and enterWrite, Closeable
 * lock handles, a nullable tryGetReadLock, a hasHolder check and a Beings activity tracker.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

interface ICubeMetadataLock {
    fun <T>enterWrite(updateBody: () -> T): T
    fun <T>enterRead(readBody: () -> T): T
    val writeLock: Closeable
    fun getWriteLock(timeout: Long, unit: TimeUnit): Closeable
    val readLock: Closeable

    fun tryGetReadLock(): Closeable?
    fun hasHolder(): Boolean
    val beings: Beings
}
