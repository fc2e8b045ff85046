/*
 * Presents the bitwise OR of two or more bitmaps, computed word by word on each read; the class is
 * open for subclassing.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

internal open class ImmutableOrBitmap(private val members: Array<out IImmutableBitmap>) : IImmutableBitmap {
    init {
        require(members.size > 1)
    }

    override operator fun get(index: Long): Long {
        var value = members[0][index]
        var i = 1
        val length = members.size
        while (i < length) {
            // -1L has all 64 bits set, which OR cannot change, so reading stops there.
            if (value == -1L) {
                break
            }
            value = value or members[i++][index]
        }

        return value
    }
}
