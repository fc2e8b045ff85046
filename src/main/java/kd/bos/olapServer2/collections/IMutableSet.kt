/*
 * Set that can insert a key, with getOrPut returning a Boolean.
 */
package kd.bos.olapServer2.collections

interface IMutableSet<TKey> : IImmutableSet<TKey> {
    fun getOrPut(key: TKey): Boolean
}
