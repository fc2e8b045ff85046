package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap

class OrQueryBitmap(private val members: Array<IQueryBitmap>) : ImmutableOrBitmap(members),
    IQueryBitmap {
    override fun getIndexScanner(): IIndexScanner {
        return OrIndexScanner(members.map { it.getIndexScanner() }.toTypedArray())
    }

    override fun afterValueIsZero(start: Long): Boolean {
        require(start == 0L)
        return members.all { it.afterValueIsZero(0) }
    }
}
