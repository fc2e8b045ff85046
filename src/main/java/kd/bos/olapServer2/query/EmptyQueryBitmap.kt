/*
 * Acts as a bitmap with no bits set: every word reads as zero, its scanner reports each index as
 * empty, and closing it releases nothing.
 */
package kd.bos.olapServer2.query

import java.io.Closeable

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.storages.pools.NotSupportPool

@NotSupportPool
internal object EmptyQueryBitmap : IQueryBitmap, Closeable {
    private object EmptyIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Long): Boolean {
            return true
        }

        /**
         * Returning the whole maxEmptyCount lets a caller such as IndexIterator skip the entire
         * remaining range in one step.
         */
        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
            return maxEmptyCount
        }

        override fun getNextValidCount(index: Long, minValidCount: Long): Long {
            return 0L
        }
    }

    override val indexScanner: IIndexScanner
        get() = EmptyIndexScanner

    override fun afterValueIsZero(start: Long): Boolean {
        return true
    }

    override fun get(index: Long): Long {
        return 0L
    }

    override fun close() {
    }
}
