/*
 * Callbacks that receive each added or updated dictionary entry along with its index.
 */
package kd.bos.olapServer2.collections

interface IMutableDictionaryObserver<TKey, TValue> {
    fun onAdded(addIndex: Long, key: TKey, value: TValue)
    fun onUpdated(updateIndex: Long, key: TKey, value: TValue)
}
