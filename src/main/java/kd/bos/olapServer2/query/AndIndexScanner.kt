/*
 * Combines several scanners so that an index is valid only when every scanner finds it valid.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

internal class AndIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner
{
    init
    {
        require(scanners.isNotEmpty())
    }

    override fun isEmptyValue(index: Long): Boolean
    {
        // One scanner reporting the index as empty is enough to make it empty.
        scanners.forEach { if (it.isEmptyValue(index)) return true }
        return false
    }

    // Cycles through the scanners, skipping each one's empty run, until all of them in turn report
    // zero or max is used up. For example, A empty for 2, then B empty for 1 at the new index,
    // then A reporting 0 returns 3.
    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long
    {
        var columnIndex = 0
        var newIndex = index
        val columnCount = scanners.size
        var isValidColumnCount = 0
        var max = maxEmptyCount
        var column: IIndexScanner
        while (isValidColumnCount < columnCount)
        {
            column = scanners[columnIndex]
            val emptyCount = column.getNextEmptyCount(newIndex, max)
            if (emptyCount > 0)
            {
                newIndex += emptyCount
                max -= emptyCount
                if (max <= 0) break
                // Counts the scanner that just skipped as valid at the new index, so only the
                // others need rechecking.
                isValidColumnCount = 1
            }
            else
            {
                isValidColumnCount++
            }
            columnIndex++
            if (columnIndex == columnCount) columnIndex = 0
        }
        return newIndex - index
    }

    // Narrows the count to the smallest one any scanner reports, passing the running minimum each
    // time. A zero from any scanner returns 0 at once.
    override fun getNextValidCount(index: Long, minValidCount: Long): Long
    {
        var result = minValidCount
        scanners.forEach {
            val validCount = it.getNextValidCount(index, result)
            if (validCount == 0L) return 0
            if (validCount < result) result = validCount
        }
        return result
    }
}
