/*
 * Stores values twice, in insertion order in a list and by key in a hash map, so they can be read
 * by index or by key. Subclasses supply getKey, which derives each value's key from the value
 * itself.
 */
package kd.bos.olapServer2.collections.objectModel

import kd.bos.olapServer2.tools.Res

abstract class KeyedCollection<TKey, TValue>(initialCapacity: Int = 0)
    : IImmutableKeyedCollection<TKey, TValue> {

    private val itemsMap = HashMap<TKey, TValue>(initialCapacity);
    private val items = ArrayList<TValue>(initialCapacity);

    final override fun tryGet(key: TKey): TValue?
    {
        return itemsMap[key];
    }

    final override val count: Int
        get() = items.size

    final override fun iterator(): Iterator<TValue> {
        return items.iterator();
    }

    /**
     * An absent key throws here, while tryGet returns null instead.
     */
    final override operator fun get(key: TKey): TValue
    {
        return itemsMap[key]
            ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, key);
    }

    final override operator fun get(index: Int) : TValue {
        return items[index];
    }

    protected abstract fun getKey(value: TValue) : TKey;

    fun containsKey(key: TKey): Boolean
    {
        return itemsMap.containsKey(key);
    }

    fun add(value: TValue)
    {
        // The map is updated before the list, so a duplicate key throws before the list changes.
        // getKey is called a second time to build the message.
        val old = itemsMap.put(getKey(value), value);
        if(old != null) {
            throw Res.getRuntimeException(Res.MetadataCollectionException_1, getKey(value))
        }
        items.add(value);
    }

    /**
     * Values are added in iteration order. A duplicate stops the loop, and the values added before
     * it stay in the collection.
     */
    fun addAll(values: Iterable<TValue>)
    {
        values.forEach(::add);
    }

}
