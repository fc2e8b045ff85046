/*
 * enterQuery runs body under the read lock, and use releases the lock even if body throws.
 */
@file:JvmName("ICubeDataLockKt")

package kd.bos.olapServer2.storages

internal inline fun <T>ICubeDataLock.enterQuery(body: () -> T): T {
    return readLock.use {
        return body()
    }
}
