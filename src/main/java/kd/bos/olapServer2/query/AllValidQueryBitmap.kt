/*
 * Query bitmap that treats every index as valid. Its scanner never reports an empty index, and
 * close releases nothing.
 */
package kd.bos.olapServer2.query

import java.io.Closeable
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap

object AllValidQueryBitmap : IQueryBitmap, Closeable
{
    override val indexScanner: IIndexScanner
        get() = AllValidIndexScanner

    override fun afterValueIsZero(start: Long) = false

    // Returns -1L for every index.
    override fun get(index: Long) = -1L

    override fun close()
    {

    }

    private object AllValidIndexScanner : IIndexScanner
    {
        override fun isEmptyValue(index: Long) = false
        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long) = 0L
        // Grants the full requested minimum; for example, asking with 10 returns 10.
        override fun getNextValidCount(index: Long, minValidCount: Long) = minValidCount
    }
}
