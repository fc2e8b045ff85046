/*
 * Read-only view of hash map entries that gives each entry's stored hash code and next link by
 * index.
 */
package kd.bos.olapServer2.collections

interface IImmutableListHashMapEntry {
    val count : Long
    fun getEntryHashcode( index : Long) : Long
    fun getEntryNext( index : Long) : Long
}
