/*
 * Dictionary that adds or updates an entry and returns a Long, with an optional strategy and
 * observer.
 */
package kd.bos.olapServer2.collections

interface IMutableDictionary<K, E> : IImmutableDictionaryEx<K, E> {
    /**
     * Both shorter overloads pass null for what they omit, so the four-argument form must accept
     * null.
     */
    fun addOrUpdate(key: K, value: E): Long = addOrUpdate(key, value, null, null)
    fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>): Long = addOrUpdate(key, value, strategy, null)
    fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>?, dataObserver: IMutableDictionaryObserver<K, E>?): Long
}
