/*
 * Read-only dictionary that can also be iterated as key-value entries, with a Long entry count.
 */
package kd.bos.olapServer2.collections

interface IImmutableDictionaryEx<K, E> : IImmutableDictionary<K, E>, Iterable<Map.Entry<K, E>>
{
    val count: Long
}
