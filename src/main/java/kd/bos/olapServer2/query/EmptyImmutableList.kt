/*
 * List with count 0. Every get throws the index-out-of-bounds exception from Res, and default is a
 * shared instance typed as Any.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
class EmptyImmutableList<E> : IImmutableList<E> {
    companion object {
        val default = EmptyImmutableList<Any>()
    }

    override val count: Long
        get() = 0

    override fun get(index: Long): E {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, 0, count)
    }
}
