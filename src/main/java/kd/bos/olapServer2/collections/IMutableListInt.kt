/*
 * Int list that grows by appending, with add returning a Long.
 */
package kd.bos.olapServer2.collections

interface IMutableListInt : IImmutableListInt {
    fun add(value: Int): Long
}
