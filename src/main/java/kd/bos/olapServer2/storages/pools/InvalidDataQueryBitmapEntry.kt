/*
 * Pool entry keyed by a plain Int, exposed as memberId, holding a query bitmap.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.collections.IQueryBitmap

class InvalidDataQueryBitmapEntry(key: Int, queryBitmap: IQueryBitmap, transactionVersion: Long)
    : PoolEntry<Int, IQueryBitmap>(key, queryBitmap, transactionVersion)
{
    val memberId: Int get() = key

    val queryBitmap: IQueryBitmap get() = value
}
