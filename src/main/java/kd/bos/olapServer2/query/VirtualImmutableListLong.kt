/*
 * Presents an int list as a read-only bitmap: word n covers rows 64n to 64n+63, and bit i is set
 * when row 64n+i passes numberSetFilter. Words are computed on each get call from a batch read,
 * not stored, and close releases the list if it is Closeable.
 */
package kd.bos.olapServer2.query

import java.io.Closeable

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.tools.Res

/**
 * 虚拟 RowSet 数据读取
 * 根据 numberSetFilter 计算是否命中, 命中置 1, 每 64 行合并一个
 */
@Suppress("MemberVisibilityCanBePrivate", "NAME_SHADOWING")
internal open class VirtualImmutableListLong(
        private val dataList: IImmutableListInt,
        private val numberSetFilter: INumberSetFilter)
    : IImmutableBitmap, Closeable {

    /**
     * One buffer for a 64-row batch, reused by every get call instead of allocating per word.
     */
    private val _arrayCache = IntArray(64) { 0 }

    /**
     * 第 index 个 64 行分组的命中位图
     */
    override operator fun get(index: Long): Long {
        val start = index shl 6
        val bitCount = dataList.count
        if (start !in 0 until bitCount) {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, count)
        }

        // With 130 rows and index 2, start is 128 and 192 > 130, so end = 128 + (130 and 63) =
        // 130, giving a two-row tail.
        val end = if (start + 64 > bitCount) start + (bitCount and 0x3F) else start + 64
        val array = _arrayCache
        dataList.batchGet(start, end - 1, array)
        var result = 0L
        for (i in 0 until (end - start).toInt()) {
            if (numberSetFilter.match(array[i])) {
                // Bit i stands for row start + i; bits past the tail stay zero.
                result = result or (1L shl i)
            }
        }

        return result
    }


    /**
     * Rows in the last, partial word; zero when the row count is a multiple of 64.
     */
    val bitRemCount: Long get() = dataList.count % 64

    /**
     * 覆盖全部行所需的 Long 个数
     */
    val count: Long
        get() = bitCountToLongCount(dataList.count)

    val bitCount: Long
        get() {
            val bitRemCount = bitRemCount
            // With count 3 and bitRemCount 2 this yields 2*64 + 2 = 130 rows.
            return if (bitRemCount == 0L) count * 64 else (count - 1) * 64 + bitRemCount
        }

    override fun close() {
        (dataList as? Closeable)?.close()
    }
}
