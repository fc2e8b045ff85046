/*
 * Base pool entry holding a key, the pooled value, a version stamp and the last release time.
 */
package kd.bos.olapServer2.storages.pools

open class PoolEntry<TKey, TValue> (
    val key: TKey,
    val value: TValue,
    val changeVersion: Long
) {
    var releaseTime = 0L
}
