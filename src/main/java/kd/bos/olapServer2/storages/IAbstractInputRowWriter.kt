package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IMeasureValues

internal interface IAbstractInputRowWriter : Closeable {

    fun getStrategy(): IAddOrUpdateStrategy<IMeasureValues>?

    val writeLockTime: Long

    fun getTransactionId(): Long

    fun force()
}
