/*
 * Read-only list of elements addressed by a Long index, with a Long count.
 */
package kd.bos.olapServer2.collections

interface IImmutableList<E> {
    val count : Long
    operator fun get( index : Long) : E
}
