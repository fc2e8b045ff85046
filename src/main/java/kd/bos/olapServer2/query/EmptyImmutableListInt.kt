/*
 * Int list with count 0. Every get throws the index-out-of-bounds exception from Res, and default
 * is a shared instance.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
class EmptyImmutableListInt : IImmutableListInt {
    companion object {
        val default = EmptyImmutableListInt()
    }

    override val count: Long
        get() = 0

    override fun get(index: Long): Int {
        throw Res.getIndexOutOfBoundsException(Res.MinBitmapIndexException_1, 0, count)
    }
}
