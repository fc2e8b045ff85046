/*
 * Combines several query bitmaps with OR: its scanner merges each member's scanner, and its
 * tail-zero test holds only when every member's test holds.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap

internal class OrQueryBitmap(private val members: Array<IQueryBitmap>) : ImmutableOrBitmap(members),
    IQueryBitmap {
    override val indexScanner: IIndexScanner get() {
        return OrIndexScanner(members.map { it.indexScanner }.toTypedArray())
    }

    override fun afterValueIsZero(start: Long): Boolean {
        // Only a check from position 0 is supported; any other start fails this require.
        require(start == 0L)
        return members.all { it.afterValueIsZero(0) }
    }
}
