/*
 * Read-only collection whose values can also be looked up by key.
 */
package kd.bos.olapServer2.collections.objectModel

interface IImmutableKeyedCollection<TKey, out TValue>
    : IImmutableCollection<TValue>
{

    operator fun get(key : TKey) : TValue

    fun tryGet(key : TKey) : TValue?

}
