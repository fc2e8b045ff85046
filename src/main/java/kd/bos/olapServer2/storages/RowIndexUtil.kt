/*
 * Packs a partition position and a row index inside that partition into one 64-bit row index, with
 * the position in the high 24 bits and the row in the low 40.
 */
package kd.bos.olapServer2.storages

object RowIndexUtil {
    const val MAX_PARTITION_COUNT = 1 shl 23
    /**
     * 取出分片下的行唯一索引(低40位)
     */
    fun getPartitionRowIndex(rowIndex: Long): Long {
        return rowIndex and 0xFFFFFFFFFF
    }

    /**
     * 取出分片位置(高24位)
     */
    fun getPartitionPosition(rowIndex: Long): Int {
        // ushr keeps the result non-negative even when the top bit is set.
        return (rowIndex ushr 40).toInt()
    }

    /**
     * 获取行唯一索引
     * @param partitionPosition 分片位置
     * @param partitionRowIndex 分片下的行唯一索引
     */
    fun getRowIndex(partitionPosition: Int, partitionRowIndex: Long): Long {
        // partitionRowIndex must fit in 40 bits, or it overlaps the position bits. E.g. (3, 5)
        // gives 3298534883333, which toString shows as "3,5".
        return (partitionPosition.toLong() shl 40) or partitionRowIndex
    }

    fun toString(rowIndex: Long): String {
        return "${getPartitionPosition(rowIndex)},${getPartitionRowIndex(rowIndex)}"
    }
}
