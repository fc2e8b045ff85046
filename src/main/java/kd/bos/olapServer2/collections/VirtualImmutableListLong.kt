/*
 * Exposes an int list as a bitmap of 64-bit words, where bit i of word n is set when
 * numberSetFilter matches the value at position n*64+i. Each word is built on demand from a batch
 * read. The wrapped list is closed with this object.
 */
package kd.bos.olapServer2.collections

import java.io.Closeable

import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.tools.Res

internal open class VirtualImmutableListLong(private val dataList:IImmutableListInt, private val numberSetFilter:INumberSetFilter): IImmutableBitmap, Closeable{
    /**
     * Reused by every get, so calls on one instance must not overlap.
     */
    private val _arrayCache = IntArray(64)

    override operator fun get(index: Long): Long {
        val start = index shl 6
        val bitCount = dataList.count
        if(!(start in 0 until bitCount))
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2,index,count)
        // The last word may be partial: with 100 values, word 1 starts at 64 and ends at 64+100%64
        // = 100, so only 36 bits are filled.
        val end = if (start + 64 > bitCount) start + bitCount % 64 else start + 64
        val array = _arrayCache
        dataList.batchGet(start,end-1,array)
        var result = 0L
        val toIntNoNegative = (end - start).toIntNoNegative()
        // Bits past end stay zero.
        repeat(toIntNoNegative){
            if(numberSetFilter.match(array[it]))
                result = result or (1L shl it)
        }
        return result
    }

    protected val count: Long
        get() = bitCountToLongCount(dataList.count)

    override fun close() {
        (dataList as? Closeable)?.close()
    }
}
