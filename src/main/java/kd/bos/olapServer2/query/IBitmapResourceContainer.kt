/*
 * Supplies, for a dimension and a set of its members, either an index scanner or an immutable
 * bitmap, plus a bitmap of valid query positions.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

interface IBitmapResourceContainer {
    fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner

    fun getImmutableBitmap(dimension: Dimension, members: Collection<Member>): IImmutableBitmap

    val validQueryBitmap: IImmutableBitmap
}
