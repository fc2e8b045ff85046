/*
 * Read-only mapping between keys and Long positions in both directions, plus a key count.
 */
package kd.bos.olapServer2.collections

interface IImmutableIndexMap<K> {
    val count : Long
    fun getKeyIndex( key : K) : Long
    fun getKey( index : Long) : K
}
