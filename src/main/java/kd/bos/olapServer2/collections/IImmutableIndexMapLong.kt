/*
 * Read-only lookup from a key to its Long index.
 */
package kd.bos.olapServer2.collections

interface IImmutableIndexMapLong<K> {
    fun getKeyIndex( key : K) : Long
}
