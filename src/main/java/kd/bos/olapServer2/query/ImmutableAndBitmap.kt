/*
 * Presents the bitwise AND of two or more bitmaps, computed word by word on each read.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

internal class ImmutableAndBitmap(private val members: Array<IImmutableBitmap>) : IImmutableBitmap {
    init {
        require(members.size > 1)
    }

    override operator fun get(index: Long): Long {
        var value = members[0][index]
        var i = 1
        val length = members.size
        while (i < length) {
            // A zero word stays zero under AND, so the remaining bitmaps are not read.
            if (value == 0L) {
                break
            }
            value = value and members[i++][index]
        }

        return value
    }
}
