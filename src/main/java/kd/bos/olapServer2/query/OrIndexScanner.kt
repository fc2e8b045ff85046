/*
 * Merges several index scanners so that an index counts as valid when any one of them finds it
 * valid, and empty only when all of them do.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

internal class OrIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner {
    init {
        require(scanners.isNotEmpty())
    }

    override fun isEmptyValue(index: Long): Boolean {
        for (scanner in scanners) {
            if (!scanner.isEmptyValue(index)) {
                return false
            }
        }
        return true
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        // The union's empty run is the shortest of the individual runs, so each scanner is capped
        // by the shortest found so far.
        var min = maxEmptyCount

        for (element in scanners) {
            val value = element.getNextEmptyCount(index, min)
            if (value == 0L) {
                return 0 // 无须继续遍历
            }
            if (value < min) {
                min = value
            }
        }
        return min
    }

    /**
     * Extends the run round-robin, each scanner adding the valid run that starts where the run so
     * far ends. isEmptyColumnCount counts scanners in a row with nothing to add and restarts at 1
     * after progress, treating the contributing scanner as used up. Example: A valid at 0..2 and B
     * at 2..6, from 0 with limit 10: A adds 3, B adds 4, A adds 0, giving 7.
     */
    override fun getNextValidCount(index: Long, minValidCount: Long): Long {
        var columnIndex = 0
        var isEmptyColumnCount = 0
        var validCount = 0L
        while (isEmptyColumnCount < scanners.size) {
            val column = scanners[columnIndex]
            val tmp = column.getNextValidCount(index + validCount, minValidCount - validCount)
            if (tmp > 0) {
                validCount += tmp
                isEmptyColumnCount = 1
                if (validCount >= minValidCount) {
                    return minValidCount
                }
            } else {
                ++isEmptyColumnCount
            }
            columnIndex++
            if (columnIndex == scanners.size) {
                columnIndex = 0
            }
        }

        return validCount
    }
}
