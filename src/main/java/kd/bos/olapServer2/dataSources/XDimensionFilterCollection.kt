/*
 * Read-only view over a fixed array of XDimensionFilter objects. count is the array length, get
 * indexes straight into the array and throws when the index is out of range, and toString
 * serializes the whole array with the shared Jackson mapper.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.tools.JsonHelper

class XDimensionFilterCollection(private val _items: Array<XDimensionFilter>) : IImmutableCollection<XDimensionFilter> {
    override fun iterator(): Iterator<XDimensionFilter> {
        return _items.iterator()
    }

    override val count: Int
        get() = _items.size

    override fun get(index: Int): XDimensionFilter {
        return _items[index];
    }

    override fun toString(): String {
        return JsonHelper.mapper.writeValueAsString(_items);
    }
}
