/*
 * Cursor that advances with next and exposes the current index and its Long value.
 */
package kd.bos.olapServer2.collections

interface IIndexValueIterator
{
    operator fun next(): Boolean
    val index: Long
    val value: Long
}
