/*
 * Wraps a Long list, adding one on each write and subtracting one on each read. For example,
 * adding -1 stores 0, which reads back as -1.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListLong

/**
 * Key索引，存储时在原值上加 1
 */
internal class KeyIndexList(private val realList: IMutableCanSetListLong) : IMutableCanSetListLong, Flushable
{
    override fun add(value: Long): Long
    {
        return realList.add(value + 1)
    }

    override fun get(index: Long): Long
    {
        return realList[index] - 1
    }

    override fun set(index: Long, value: Long)
    {
        var v2 = value;

        realList[index] = v2 + 1
    }

    override val count: Long get()
    {
        return realList.count
    }

    // Flushes the wrapped list only if it implements Flushable.
    override fun flush()
    {
        (realList as? Flushable)?.flush()
    }
}
