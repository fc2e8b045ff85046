/*
 * List that grows by appending, with add returning a Long.
 */
package kd.bos.olapServer2.collections

interface IMutableList<E> : IImmutableList<E> {
    fun add(value: E): Long
}
