/*
 * Buffers messages for one cube and writes them through subclass hooks, under a light spin lock
 * kept in an atomic integer. A writer that wins the lock drains one batch of queued messages and
 * then writes its own message directly. A writer that loses pushes its message onto a lock-free
 * queue. The first write since the last drain signals the parent, which later calls
 * tryWriteQueueMessage or tryFlush; these return false without waiting when the lock is busy.
 * close spins for the lock, drains and flushes, then calls closeCore.
 */
package kd.bos.olapServer2.storages.plugins

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.collections.LockFreeQueue
import kd.bos.olapServer2.collections.SpinWait
import kd.bos.olapServer2.tools.Res

abstract class CubeMessagePlugin<TMessage> (pluginContext: CubeWorkspacePluginContext,
                                            private val parent: OlapMessagePlugin<TMessage, CubeMessagePlugin<TMessage>>,
                                            blockSize: Int = 512,
                                            allowDiscard: Boolean = false) :
        CubeWorkspacePlugin(pluginContext),
        Closeable {
    private companion object {
        private const val Freed = 0
        private const val Locked = 1
    }

    private val _queue = LockFreeQueue<TMessage>(blockSize, allowDiscard)
    private val _lock = AtomicInteger()
    /**
     * Set whenever anything was written and cleared only after flushCore, so a flush is skipped
     * when nothing was written since the last one.
     */
    private var _needFlush = false

    val isClosed: Boolean
        get() = _isClosed
    private var _isClosed = false
    /**
     * Zero means the parent has not been signalled; write's compareAndSet from 0 to 1 sends one
     * signal per drain, and the try methods reset it before draining so later writes signal again.
     */
    private var _atToDoList = AtomicInteger()
    private val writeListCache = AtomicReference<MutableList<TMessage>?>()

    fun write(message: TMessage) {
        if (_isClosed) {
            onCubeClosed()
            return
        }

        if (_lock.compareAndSet(Freed, Locked)) {
            try {
                // true drains a single batch so the direct writer is not held on a long backlog;
                // queued messages are written before this one.
                writeQueueMessage(true)
                writeCore(message)
                _needFlush = true
            } finally {
                _lock.set(Freed)
            }
        } else {
            _queue.push(message)
        }

        if (_atToDoList.compareAndSet(0, 1)) {
            parent.internalSignalWrite(this)
        }
    }

    internal fun tryWriteQueueMessage(): Boolean {
        if (_lock.compareAndSet(Freed, Locked)) {
            _atToDoList.set(0)
            try {
                if (!_isClosed)
                    writeQueueMessage(false)
            } finally {
                _lock.set(Freed)
            }

            return true
        }

        return false
    }

    private inline fun tryRun(action: () -> Unit): Boolean {
        if (_lock.compareAndSet(Freed, Locked)) {
            _atToDoList.set(0)
            try {
                if (!_isClosed)
                    action()
            } finally {
                _lock.set(Freed)
            }

            return true
        }

        return false
    }

    fun runWithLock(action: () -> Unit) {
        waitLock()
        try {
            action()
        } finally {
            _lock.set(Freed)
        }
    }

    private fun writeQueueMessage(once: Boolean) {
        if (_queue.isEmpty) {
            return
        }

        // getAndSet(null) gives the cached list to one caller at a time, and a concurrent caller
        // gets a new list instead of sharing it.
        val list = writeListCache.getAndSet(null) ?: ArrayList<TMessage>()
        try {
            do {
                _queue.popTo(list)
            } while (writeQueueMessageCore(list) && !once)
        } finally {
            // A list still holding 64 or more entries is dropped rather than cached.
            if (list.size < 64) {
                list.clear()
                writeListCache.set(list)
            }
        }
    }

    private fun writeQueueMessageCore(list: MutableList<TMessage>): Boolean {
        if (list.isEmpty()) {
            return false
        }

        // Writes in reverse index order; a message that throws is reported to the parent and the
        // remaining messages are still written.
        for (i in list.size - 1 downTo 0) {
            try {
                writeCore(list[i])
            } catch (ex: Throwable) {
                parent.internalOnError(ex)
            }
        }
        list.clear()
        _needFlush = true
        return true
    }

    private fun onCubeClosed() {
        // After close, a queue that allows discarding silently drops the message; otherwise write
        // throws.
        if (_queue.allowDiscard) {
            return
        }
        throw Res.getRuntimeException(Res.TransactionManagerException_1)
    }

    protected abstract fun writeCore(message: TMessage)

    internal fun tryFlush(): Boolean {
        if (_lock.compareAndSet(Freed, Locked)) {
            _atToDoList.set(0)
            try {
                if (!_isClosed)
                    writeQueueMessageAndFlush()
            } finally {
                _lock.set(Freed)
            }

            return true
        }

        return false
    }

    private fun writeQueueMessageAndFlush() {
        writeQueueMessage(false)
        if (_needFlush) {
            flushCore()
            _needFlush = false
        }
    }

    private fun waitLock() {
        var w: SpinWait? = null
        var spinCount = 0
        // The first 200 failed attempts busy-retry, and after that each retry backs off through
        // SpinWait.
        while (!_lock.compareAndSet(Freed, Locked)) {
            if (w == null) {
                if (++spinCount > 200) {
                    w = SpinWait()
                }
            } else {
                w.spinOnce()
            }
        }
    }

    protected abstract fun flushCore()

    override fun close() {
        if (!_isClosed) {
            runWithLock {
                // Checked again under the lock, because another close may have finished while this
                // one was spinning.
                if (_isClosed) return@runWithLock

                _isClosed = true
                writeQueueMessageAndFlush()
                closeCore()
            }
        }
    }

    protected abstract fun closeCore()
}
