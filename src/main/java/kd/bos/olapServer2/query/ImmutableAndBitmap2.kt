/*
 * Combines two bitmaps word by word with AND, without materialising the result.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap

/**
 * 两个位图的与
 */
internal class ImmutableAndBitmap2(private val x: IImmutableBitmap, private val y: IImmutableBitmap) : IImmutableBitmap {
    override operator fun get(index: Long): Long {
        // A zero word from x decides the result, so y is not read for that word.
        val value = x[index]
        if (value == 0L) {
            return 0L
        }
        return value and y[index]
    }
}
