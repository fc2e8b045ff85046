/*
 * Coordinates cube access with three read-write locks: queries share the main lock, writers take
 * the prepare lock and then the main lock in that order, and metadata reads and updates use a lock
 * of their own. A read hold cannot be upgraded, so each write path first drops the calling
 * thread's read holds on the lock, takes its write lock, runs the body, and takes the same number
 * of read holds back before releasing the write lock. In the prepare variant, the prepare step
 * runs while only the prepare write lock is held, so queries keep running until the main write
 * lock is requested.
 */
package kd.bos.olapServer2.storages

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * cube锁管理器, 不可重入!!!<br>
 */
class CubeLockManager {
    /**
     * Guards metadata only; no method here combines it with the main or prepare locks.
     */
    private val metadataResource = ReentrantReadWriteLock()
    private val mainResource = ReentrantReadWriteLock()

    /**
     * 修改元数据的准备锁, 与主锁错开使用
     */
    private val prepareResource = ReentrantReadWriteLock()

    /**
     * Many queries can hold the main read lock at once; they wait while a writer holds the main
     * write lock.
     */
    fun <T> enterQuery(body: () -> T): T {
        val readLock = mainResource.readLock()
        readLock.lock()
        try {
            return body()
        } finally {
            readLock.unlock()
        }
    }

    /**
     * @param prepareBody 准备修改元数据
     * @param writeBody 正式修改元数据
     */
    fun enterWriteWithPrepare(
        context: Any?,
        prepareBody: Any?.() -> Unit,
        prepareExitBody: Any?.() -> Unit,
        writeBody: Any?.() -> Unit
    ) {
        try {
            prepareResource.readLock().run prepareRead@{
                // release this thread's read holds before taking the write lock, restored afterwards
                val validReadHold = if (prepareResource.writeHoldCount == 0) prepareResource.readHoldCount else 0
                repeat(validReadHold) { unlock() }

                prepareResource.writeLock().run {
                    lock()
                    try {
                        // Only the prepare write lock is held here: other writers wait, but
                        // queries under the main read lock go on.
                        context.prepareBody()

                        mainResource.readLock().run mainRead@{
                            val validReadHold = if (mainResource.writeHoldCount == 0) mainResource.readHoldCount else 0
                            repeat(validReadHold) { unlock() }

                            mainResource.writeLock().run {
                                lock()
                                try {
                                    context.writeBody()
                                } finally {
                                    // The read holds are taken back before the write lock is
                                    // released, which the write holder is allowed to do. For
                                    // example, a thread inside two nested queries drops two holds,
                                    // writes, and comes back with two holds.
                                    repeat(validReadHold) { this@mainRead.lock() }
                                    unlock()
                                }
                            }
                        }
                    } finally {
                        // This uses the prepare lock's count, because the main lock's count is out
                        // of scope here.
                        repeat(validReadHold) { this@prepareRead.lock() }
                        unlock()
                    }
                }
            }
        } finally {
            // Runs even if taking a lock, prepareBody or writeBody throws.
            context.prepareExitBody()
        }
    }

    fun enterWriteWithPrepare(prepareBody: () -> Unit, prepareExitBody: () -> Unit, writeBody: () -> Unit) {
        return enterWriteWithPrepare(
            null,
            {
                prepareBody()
            },
            {
                prepareExitBody()
            },
            {
                writeBody()
            }
        )
    }

    /**
     * @param writeBody 正式修改元数据
     */
    fun <T> enterWrite(context: Any?, writeBody: Any?.() -> T): T {
        // Takes the locks in the same order as enterWriteWithPrepare, prepare first and then main.
        prepareResource.readLock().run prepareRead@{
            // release this thread's read holds before taking the write lock, restored afterwards
            val validReadHold = if (prepareResource.writeHoldCount == 0) prepareResource.readHoldCount else 0
            repeat(validReadHold) { unlock() }

            prepareResource.writeLock().run {
                lock() //等待其它写线程
                try {
                    mainResource.readLock().run mainRead@{
                        val validReadHold = if (mainResource.writeHoldCount == 0) mainResource.readHoldCount else 0
                        repeat(validReadHold) { unlock() }

                        mainResource.writeLock().run {
                            lock() //等待主线程全部退出，并阻塞新的读写请求
                            try {
                                return context.writeBody()
                            } finally {
                                repeat(validReadHold) { this@mainRead.lock() }
                                unlock()
                            }
                        }
                    }
                } finally {
                    repeat(validReadHold) { this@prepareRead.lock() }
                    unlock()
                }
            }
        }
    }

    fun <T> enterWrite(writeBody: () -> T): T {
        return enterWrite(null) { writeBody() }
    }

    /**
     * Excludes other metadata readers and updaters, but not queries or cube writers, which use
     * other locks.
     */
    fun <T> enterUpdateMetadata(updateBody: () -> T): T {
        metadataResource.readLock().run metadataRead@{
            // release this thread's read holds before taking the write lock, restored afterwards
            val validReadHold = if (metadataResource.writeHoldCount == 0) metadataResource.readHoldCount else 0
            repeat(validReadHold) { unlock() }

            metadataResource.writeLock().run {
                lock()
                try {
                    return updateBody()
                } finally {
                    repeat(validReadHold) { this@metadataRead.lock() }
                    unlock()
                }
            }
        }
    }

    fun <T> enterReadMetadata(readBody: () -> T): T {
        val readLock = metadataResource.readLock()
        readLock.lock()
        try {
            return readBody()
        } finally {
            readLock.unlock()
        }
    }


}
