/*
 * Closeable session that creates query readers and reports a lock time.
 */
package kd.bos.olapServer2.selects

import java.io.Closeable

interface IQuerySession : Closeable {
    fun createReader(): IQueryReader

    fun getLockTime(): Long
}
