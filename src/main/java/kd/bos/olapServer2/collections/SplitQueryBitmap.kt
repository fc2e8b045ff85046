/*
 * Joins two query bitmaps at a bit position, routing each 64-bit word to the first bitmap below
 * the split and to the second from it on.
 */
package kd.bos.olapServer2.collections

internal class SplitQueryBitmap(
    private val firstQueryBitmap: IQueryBitmap,
    private val secondQueryBitmap: IQueryBitmap,
    splitCount: Long
) : IQueryBitmap {
    /**
     * Split in words: splitCount 128 gives 2, while 130 fails the check below.
     */
    private val longCount = splitCount shr 6

    init {
        // the split point must fall on a 64-bit word boundary
        require(longCount shl 6 == splitCount)
    }

    override operator fun get(index: Long): Long {
        // Word indices for the second bitmap keep their absolute value.
        return if (index < longCount) firstQueryBitmap[index] else secondQueryBitmap[index]
    }

    override val indexScanner: IIndexScanner
        get() = SplitIndexScanner(firstQueryBitmap.indexScanner, secondQueryBitmap.indexScanner, longCount shl 6)

    override fun afterValueIsZero(start: Long): Boolean {
        // Only a scan from the very start is supported.
        require(start == 0L)
        return firstQueryBitmap.afterValueIsZero(0L) && secondQueryBitmap.afterValueIsZero(longCount)
    }
}
