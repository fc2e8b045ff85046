/*
 * Presents the bitwise complement of a bitmap, computed per word on each read.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

internal class ImmutableInvBitmap(private val bitMap: IImmutableBitmap) : IImmutableBitmap {
    override operator fun get(index: Long): Long {
        return bitMap[index].inv()
    }
}

/**
 * The two constant bitmaps map straight onto each other instead of being wrapped.
 */
internal fun IImmutableBitmap.inv(): IImmutableBitmap {
    @Suppress("IMPLICIT_CAST_TO_ANY")
    return when (this) {
        is EmptyQueryBitmap -> AllValidQueryBitmap
        is AllValidQueryBitmap -> EmptyQueryBitmap
        else -> ImmutableInvBitmap(this)
    }
}
