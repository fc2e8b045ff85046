/*
 * Bitmap for queries that exposes an index scanner and a test that starts from a given position.
 */
package kd.bos.olapServer2.collections

interface IQueryBitmap : IImmutableBitmap
{
    val indexScanner: IIndexScanner
    fun afterValueIsZero(start: Long): Boolean
}
