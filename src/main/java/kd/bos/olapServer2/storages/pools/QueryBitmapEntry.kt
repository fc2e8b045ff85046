/*
 * Pool entry holding a query bitmap keyed by a dimension and member pair, with the version it was
 * built for.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.DimensionMemberKey

class QueryBitmapEntry(key: DimensionMemberKey, queryBitmap: IQueryBitmap, transactionVersion: Long)
    : PoolEntry<DimensionMemberKey, IQueryBitmap>(key, queryBitmap, transactionVersion)
{
    /**
     * Wraps dimension and member in a DimensionMemberKey, so both constructors produce the same
     * key shape.
     */
    constructor(dimension: Dimension, member: Member, queryBitmap: IQueryBitmap, transactionVersion: Long)
            : this(DimensionMemberKey(dimension, member), queryBitmap, transactionVersion)

    /**
     * Both accessors read through the key instead of storing copies.
     */
    @Suppress("unused")
    val dimension: Dimension get() = key.dimension

    @Suppress("unused")
    val member: Member get() = key.member

    val queryBitmap: IQueryBitmap get() = value
}
