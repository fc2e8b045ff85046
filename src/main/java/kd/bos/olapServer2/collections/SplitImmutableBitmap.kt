/*
 * Presents two bitmaps as one, reading 64-bit words from the first below the split and from the
 * second from the split on.
 */
package kd.bos.olapServer2.collections

class SplitImmutableBitmap : IImmutableBitmap {
    private val firstImmutableBitmap: IImmutableBitmap
    private val secondImmutableBitmap: IImmutableBitmap
    private val longCount: Long

    constructor(
        firstImmutableBitmap: IImmutableBitmap,
        secondImmutableBitmap: IImmutableBitmap,
        splitCount: Long
    ) {
        this.firstImmutableBitmap = firstImmutableBitmap
        this.secondImmutableBitmap = secondImmutableBitmap
        // splitCount is in bits and must be a multiple of 64; 128 gives longCount 2, so word index
        // 2 is read from the second bitmap with the same unshifted index.
        this.longCount = splitCount shr 6
        require(this.longCount shl 6 == splitCount)
    }

    override operator fun get(index: Long): Long {
        return if (index < longCount) firstImmutableBitmap[index]
        else secondImmutableBitmap[index]
    }
}
