/*
 * Presents a sequence of longs, built by VirtualImmutableListLong from a segment-number list and a
 * filter, as a query bitmap. Its index scanner treats every index as holding a value, so scans
 * never skip ahead. afterValueIsZero finds emptiness by reading each remaining value.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.VirtualImmutableListLong

/**
 * IQueryBitmapクラスの入力元がquerySegmentIndexのIImmutableListInt1個のみの場合で、NumericSetFilterが1個また0個の場合に対応します。
 * @param dataList このIQueryBitmapを構成する各値に対応するセグメント番号のListです。
 */
internal class VirtualQueryBitmap(dataList: IImmutableListInt, numberSetFilter: INumberSetFilter): VirtualImmutableListLong(dataList, numberSetFilter), IQueryBitmap {

    override val indexScanner: IIndexScanner
        get() = VirtualQueryBitmap.AlwaysValidIndexScanner

    /**
     * True when start is at or past count; otherwise true only if every value from start onward is
     * 0.
     */
    override fun afterValueIsZero(start: Long): Boolean {
        val count = this.count
        if (start < count) {
            for (i in start until count) {
                if (this[i] != 0L) {
                    return false
                }
            }
        }

        return true
    }

    object AlwaysValidIndexScanner :IIndexScanner{
        override fun isEmptyValue(index: Long): Boolean {
            return false
        }

        /**
         * Never reports a run of empty values.
         */
        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
            return 0L
        }

        /**
         * Returns exactly the requested minimum, so callers step by minValidCount.
         */
        override fun getNextValidCount(index: Long, minValidCount: Long): Long {
            return minValidCount
        }
    }
}
