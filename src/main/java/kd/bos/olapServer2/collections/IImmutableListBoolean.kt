/*
 * Read-only list of Boolean values addressed by a Long index.
 */
package kd.bos.olapServer2.collections

interface IImmutableListBoolean {
    val count : Long
    operator fun get( index : Long) : Boolean
}
