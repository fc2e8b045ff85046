/*
 * A read-only collection over an array of XValidSet. Indexing, count and iteration all go straight
 * to the array, so an out-of-range index throws.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection

class XValidSetCollection(private val _items: Array<XValidSet>) : IImmutableCollection<XValidSet> {

    override operator fun get(index: Int): XValidSet {
        return _items[index]
    }

    override val count: Int get() {
        return _items.size
    }

    override fun iterator(): Iterator<XValidSet> {
        return _items.iterator()
    }

}
