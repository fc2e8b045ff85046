/*
 * Wraps a list of name/value items, supporting case-insensitive lookup by name, iteration, and
 * copying every item into a PropertyBag.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.PropertyBag

/**
 * Cube 的属性集合
 */
class PropertyValueCollection(private val items: List<PropertyValueItem>) : Iterable<PropertyValueItem> {

    /**
     * 按名称（忽略大小写）取属性值，不存在时返回空字符串
     */
    operator fun get(name: String): String {
        // Linear scan in which the first case-insensitive match wins; a missing name and an empty
        // value both come back as "".
        for (item in items) {
            if (item.name.equals(name, ignoreCase = true))
                return item.value
        }
        return ""
    }

    /**
     * Copies each item under its name as stored, keeping its original case.
     */
    fun copyTo(target: PropertyBag) {
        for (item in items) {
            target[item.name] = item.value
        }
    }

    override fun iterator(): Iterator<PropertyValueItem> = items.iterator()
}
