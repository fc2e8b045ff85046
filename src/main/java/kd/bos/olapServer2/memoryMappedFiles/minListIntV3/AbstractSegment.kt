/*
 * Splits a row index into a segment index (the bits above the low 16) and a row within the segment
 * (the low 16 bits), so each segment holds 65536 rows; for example, index 131073 is row 1 of
 * segment 2.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

/**
 * 按段存放的列表：每段65536行，行下标的高位为段下标，低16位为段内行下标
 */
abstract class AbstractSegment {
    companion object {
        // 行所在的段下标
        fun getSegmentIndex(index: Long): Long = index ushr 16

        // 行在段内的下标
        fun getSegmentRowIndex(index: Long): Long = index and 0xFFFFL
    }
}
