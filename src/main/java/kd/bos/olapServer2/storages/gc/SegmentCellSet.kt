/*
 * Holds one reusable IntArray of 65536 slots per column and transposes a segment of row-shaped
 * arrays into those columns, returning the same buffers on every fill call.
 */
package kd.bos.olapServer2.storages.gc

import kd.bos.olapServer2.collections.IImmutableList

/**
 * <see cref="IntArray"/>缓存。
 */
internal class SegmentCellSet(columnSize: Int) {

    private val _columns = Array(columnSize) {
        IntArray(65536)
    }

    fun fill(source: IImmutableList<IntArray>, startIndex: Long): Array<IntArray> {
        val groups = _columns
        var rowIndex = 0
        do {
            val arrays = source[startIndex + rowIndex]
            for (i in 0 until arrays.size) {
                // A longer row throws; a shorter row leaves its remaining column slots holding
                // values from an earlier fill.
                groups[i][rowIndex] = arrays[i]
            }
        } while (++rowIndex < 65536)
        return groups
    }
}
