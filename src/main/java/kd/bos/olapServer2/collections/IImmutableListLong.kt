/*
 * Read-only list of Long values addressed by a Long index.
 */
package kd.bos.olapServer2.collections

interface IImmutableListLong {
    val count : Long
    operator fun get( index : Long) : Long
}
