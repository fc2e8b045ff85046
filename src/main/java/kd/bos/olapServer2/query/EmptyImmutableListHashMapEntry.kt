/*
 * Hash map entry with count 0. Any hashcode or next lookup throws the index-out-of-bounds
 * exception from Res, passing 0 and count as the bounds.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableListHashMapEntry
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
object EmptyImmutableListHashMapEntry : IImmutableListHashMapEntry {
    override fun getEntryHashcode(index: Long): Long = throw Res.getIndexOutOfBoundsException(
        Res.MinBitmapIndexException_1,
        0, count)

    override fun getEntryNext(index: Long): Long = throw Res.getIndexOutOfBoundsException(
        Res.MinBitmapIndexException_1,
        0, count)

    override val count: Long
        get() = 0
}
