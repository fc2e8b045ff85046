/*
 * List of hash map entries that can append entries and relink an entry's next value.
 */
package kd.bos.olapServer2.collections

interface IMutableListHashMapEntry<E : HashMapEntry> : IImmutableListHashMapEntry, IMutableList<E> {
    abstract fun setEntryNext(index: Long, next: Long)
}
