/*
 * Combines two index scanners at a split point. It answers empty-value queries and counts runs of
 * empty or valid positions across the boundary, without shifting the indices passed to the second
 * scanner.
 */
package kd.bos.olapServer2.collections

class SplitIndexScanner : IIndexScanner {
    private val splitCount: Long;
    private val firstScanner: IIndexScanner;
    private val secondScanner: IIndexScanner;

    constructor(firstScanner: IIndexScanner, secondScanner: IIndexScanner, splitBitCount: Long) {
        this.splitCount = splitBitCount shr 6;
        // splitBitCount must be a multiple of 64, and indices are compared against it divided by
        // 64.
        require(this.splitCount shl 6 == splitBitCount)
        this.firstScanner = firstScanner
        this.secondScanner = secondScanner
    }

    override fun isEmptyValue(index: Long): Boolean {
        return if (index < splitCount) firstScanner.isEmptyValue(index) else secondScanner.isEmptyValue(index)
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        // If the first scanner's remainder is shorter than the limit, that scanner is asked for up
        // to the remainder, and only a fully empty remainder continues into the second scanner
        // from splitCount. For example, splitCount 4, index 2 and max 5 give 2 plus the second
        // scanner's count of up to 3.
        val remainFirst = splitCount - index;
        return if (remainFirst >= maxEmptyCount) firstScanner.getNextEmptyCount(index, maxEmptyCount)
        else if (index < splitCount)
            firstScanner.getNextEmptyCount(index, remainFirst).let { f ->
                if (f == remainFirst) f + secondScanner.getNextEmptyCount(splitCount, maxEmptyCount - remainFirst) else f
            }
        else secondScanner.getNextEmptyCount(index, maxEmptyCount)

    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        // Uses the same split logic as getNextEmptyCount, counting valid positions with
        // minValidCount as the limit.
        val remainFirst = splitCount - index;
        return if (remainFirst >= minValidCount) firstScanner.getNextValidCount(index, minValidCount)
        else if (index < splitCount)
            firstScanner.getNextValidCount(index, remainFirst).let { f ->
                if (f == remainFirst) f + secondScanner.getNextValidCount(splitCount, minValidCount - remainFirst) else f
            }
        else secondScanner.getNextValidCount(index, minValidCount)

    }
}
