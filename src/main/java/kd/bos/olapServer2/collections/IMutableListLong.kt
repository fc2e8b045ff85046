/*
 * Long list that grows by appending, with add returning a Long.
 */
package kd.bos.olapServer2.collections

interface IMutableListLong : IImmutableListLong {
    fun add(value: Long): Long
}
