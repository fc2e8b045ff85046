/*
 * Counts the users of a task. tryEnter admits a user until the task is closed or out of data. exit
 * marks the task out of data and decrements the count. The exit that brings the count to zero
 * closes the task, which runs closeSharedRes once.
 */
package kd.bos.olapServer2.selects

import java.io.Closeable

open class ConcurrentTask : Closeable {
    @Volatile
    var isNotMoreData = false
        private set

    @Volatile
    var isClosed = false
        private set

    @Volatile
    var userCount = 0
        private set

    fun tryEnter(): Boolean {
        return tryEnterCore()
    }

    @Synchronized
    private fun tryEnterCore(): Boolean {
        return when {
            isClosed || isNotMoreData -> false
            else -> true.apply { userCount++ }
        }
    }

    fun exit() {
        val needCloseSharedRes = existCore()
        if (needCloseSharedRes) close()
    }

    @Synchronized
    private fun existCore(): Boolean {
        // Any single exit marks the task drained, so no new user enters after the first one
        // leaves. For example, if two users entered, the second exit brings the count to zero and
        // closes the task.
        isNotMoreData = true
        userCount--
        return userCount == 0
    }

    override fun close() {
        // closeCore sets isClosed under the lock, so closeSharedRes runs only on the first close.
        if (closeCore()) closeSharedRes()
    }

    protected open fun closeSharedRes() {}

    @Synchronized
    private fun closeCore(): Boolean {
        return when {
            isClosed -> false
            else -> true.apply { isClosed = true }
        }
    }
}
