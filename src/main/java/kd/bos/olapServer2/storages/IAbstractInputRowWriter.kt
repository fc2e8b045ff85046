/*
 * Common base of the row writers: a Closeable writer that exposes its add-or-update strategy,
 * transaction id and write lock time, and offers force().
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IAbstractInputRowWriter : Closeable {

    val strategy: IAddOrUpdateStrategy<IMeasureValues>?

    val writeLockTime: Long

    val transactionId: Long

    fun force()
}
