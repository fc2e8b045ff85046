/*
 * Stores Long row indexes in an Int list. Ordinary values are shifted up by two. Values in
 * partition 8388607 are stored as negative numbers and are rebuilt through RowIndexUtil on read.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListInt
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.storages.RowIndexUtil

/**
 * Key索引，用 Int 存储行索引：
 * 负的值，表示沙盒新增的数据行
 */
class KeyIndexList4Int(private val realList: IMutableCanSetListInt) : IMutableCanSetListLong, Flushable
{
    override fun add(value: Long): Long
    {
        return realList.add(getRealValue(value))
    }

    private fun getRealValue(value: Long): Int
    {
        // Partition row r is stored as -(r+1), so row 0 stores -1 and row 5 stores -6. get
        // reverses this with -(value+1).
        return if (RowIndexUtil.getPartitionPosition(value) == 8388607) {
            //沙盒新增的数据行，存为负数
            val sandboxAddedDataRowIndex = RowIndexUtil.getPartitionRowIndex(value)
            require(sandboxAddedDataRowIndex <= Int.MAX_VALUE && sandboxAddedDataRowIndex >= 0)
            -(sandboxAddedDataRowIndex.toInt() + 1)
        } else {
            // Ordinary values from -2 to Int.MAX_VALUE-2 map to 0 through Int.MAX_VALUE. For
            // example, -2 stores 0 and reads back as -2, which keeps them apart from the negative
            // partition entries.
            require(value in -2L..(Int.MAX_VALUE.toLong() - 2))
            (value + 2).toInt()
        }
    }

    override fun set(index: Long, value: Long)
    {
        realList[index] = getRealValue(value)
    }

    override fun get(index: Long): Long
    {
        val value = realList[index];
        //负数，表示沙盒新增的数据行
        return if (value < 0) RowIndexUtil.getRowIndex(8388607, -(value + 1L)) else value - 2L;
    }

    override val count: Long get()
    {
        return realList.count
    }

    override fun flush()
    {
        (realList as? Flushable)?.flush()
    }
}
