/*
 * Collects row bits in memory, grouped by segment, and writes them to a MinMutableBitmap when
 * flush is called. set turns a row index into a word index and a bit within that word, then ORs
 * the bit into a lazily created LongArray for that word's segment. flush walks the segments in
 * ascending order through the TreeMap, marks which words are non-zero, and hands each segment to
 * bitmap.update. It then empties the map, so each flush sends only the bits set since the previous
 * flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap

import java.io.Flushable
import java.util.BitSet
import java.util.TreeMap

import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinIndexScanner
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinMutableBitmap

/**
 * 按行号置位的位图（如无效数据位图），可整体删除后重建
 * 置位先记录在内存中，flush时按段（256个long，即16384行）由小到大写入MinMutableBitmap
 */
class NamedMinMutableBitmap(private val bitmap: MinMutableBitmap) : Flushable {
    // 段下标 -> 段内的256个long
    private val _segments = TreeMap<Long, LongArray>()

    /**
     * Worked example with the 256-word segments from the class comment: row 20000 gives word 312,
     * segment 1, word 56 inside that segment, and bit 32 within the word.
     */
    fun set(rowIndex: Long) {
        require(rowIndex >= 0)
        val wordIndex = rowIndex ushr 6
        val segmentIndex = wordIndex / MinIndexScanner.segmentLength
        val values = _segments.getOrPut(segmentIndex) { LongArray(MinIndexScanner.segmentLength) }
        val i = (wordIndex % MinIndexScanner.segmentLength).toInt()
        values[i] = values[i] or (1L shl (rowIndex and 63L).toInt())
    }

    override fun flush() {
        for ((segmentIndex, values) in _segments) {
            // Only non-zero words are flagged, so update is told which of the 256 words carry new
            // bits and all-zero words are not marked.
            val dirtyFlags = BitSet(MinIndexScanner.segmentLength)
            for (i in values.indices) {
                if (values[i] != 0L) {
                    dirtyFlags.set(i)
                }
            }
            // The first argument is the absolute word index of the segment's first word, for
            // example 256 for segment 1.
            bitmap.update(segmentIndex * MinIndexScanner.segmentLength, values, dirtyFlags)
        }
        _segments.clear()
    }
}
