/*
 * Fixed-number map with no entries. Any position lookup gives -1, and any fixed-number lookup
 * throws the index-out-of-bounds exception from Res.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.storages.IImmutableFixedNumberMap
import kd.bos.olapServer2.storages.pools.NotSupportPool
import kd.bos.olapServer2.tools.Res

@NotSupportPool
object EmptyImmutableFixedNumberMap : IImmutableFixedNumberMap {
    override fun tryGetFixedNumberByPosition(position: Int): Int {
        return -1
    }

    override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        throw Res.getIndexOutOfBoundsException(
            Res.MinBitmapIndexException_1,
            fixedNumber,
            0
        )
    }
}
