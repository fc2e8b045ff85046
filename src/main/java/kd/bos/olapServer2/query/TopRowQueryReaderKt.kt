/*
 * Wraps a reader in a row limit when top is nonzero, rejecting parallel use; on any exception the
 * receiver is closed before rethrowing.
 */
@file:JvmName("TopRowQueryReaderKt")

package kd.bos.olapServer2.query

import kd.bos.olapServer2.selects.IQueryReader

fun IQueryReader.top(top: Long, isParallel: Boolean): IQueryReader {
    try {
        return if (top != 0L) {
            require(!isParallel)
            TopRowQueryReader(this, top)
        } else this
    } catch (ex: Exception) {
        close()
        throw ex
    }
}
