/*
 * Index map that can also add keys; getOrAdd and add each return a Long index.
 */
package kd.bos.olapServer2.collections

interface IMutableIndexMap<K> : IImmutableIndexMap<K> {
    fun getOrAdd(key: K): Long = getOrAdd(key, null)
    fun getOrAdd(key: K, strategy: IGetOrAddStrategy?): Long
    fun add(key: K): Long
}
