/*
 * Derives the bitmap of valid rows as the complement of invalidBitmap, cut off at rowCount bits so
 * that positions past the last row read as zero.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.common.toIntNoNegative

internal class ImmutableValidDataBitmap(private val rowCount: Long, private val invalidBitmap: IImmutableBitmap) : IImmutableBitmap {
    private val remBitCount: Int
    private val lastLongIndex: Long

    init {
        require(rowCount >= 0)

        remBitCount = (rowCount % 64).toIntNoNegative()
        lastLongIndex = bitCountToLongCount(rowCount) - 1
    }

    override operator fun get(index: Long): Long {
        if (rowCount == 0L) {
            return 0L
        }
        return if (index < lastLongIndex) {
            invalidBitmap[index].inv()
        } else if (index == lastLongIndex) {
            // For rowCount 130, remBitCount is 2 and the mask 0b11 keeps only the last word's low
            // two bits; remBitCount 0 means the last word is full and kept whole.
            val maskLong = if (remBitCount == 0) -1L else (1L shl remBitCount) - 1
            maskLong and invalidBitmap[index].inv()
        } else {
            0L
        }
    }
}
