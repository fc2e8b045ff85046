/*
 * Combines two bitmaps word by word with OR, without materialising the result.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * 两个位图的或
 */
internal class ImmutableOrBitmap2(private val x: IImmutableBitmap, private val y: IImmutableBitmap) : IImmutableBitmap {
    override operator fun get(index: Long): Long {
        // A word from x with every bit set (-1L) decides the result, so y is not read for that
        // word.
        val value = x[index]
        if (value == -1L) {
            return -1L
        }
        return value or y[index]
    }
}
