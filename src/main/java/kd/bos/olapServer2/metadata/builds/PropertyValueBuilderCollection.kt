/*
 * Keeps named string properties as a list of PropertyValueBuilder views over an XObjectList, with
 * names matched regardless of case. Reading a missing name gives an empty string, and setting an
 * empty value deletes the entry, so an empty value is never stored. from copies an existing
 * collection in, and build turns the list back into a PropertyValueCollection.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.PropertyValueCollection
import kd.bos.olapServer2.metadata.PropertyValueItem
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer2.tools.Res

class PropertyValueBuilderCollection(items: XObjectList) :
    XObjectViewList<PropertyValueBuilder>(items, ::PropertyValueBuilder) {

    operator fun get(name: String): String {
        val index = getIndex(name)
        return if (index < 0) "" else get(index).value
    }

    operator fun set(name: String, value: String) {
        val index = getIndex(name)

        // A new name must pass PropertyBag.isPropertyName, even when the value is empty. An empty
        // value for an absent name is then dropped silently.
        if (index < 0) {
            if (!PropertyBag.isPropertyName(name))
                throw Res.getIllegalArgumentException(Res.PropertyBagException_1, name)

            if (value.isNotEmpty())
                add(PropertyValueBuilder(name, value))
        } else {
            // an empty value removes the property
            if (value.isEmpty())
                items.remove(this[index].x)
            else
                this[index].value = value
        }
    }

    /**
     * A linear scan in which the first match wins, so "Color" and "color" find the same entry.
     */
    private fun getIndex(name: String): Int {
        forEachIndexed { index, e ->
            if (e.name.equals(name, ignoreCase = true))
                return index
        }
        return -1
    }

    fun from(source: PropertyValueCollection) {
        for (item in source)
            add(PropertyValueBuilder(item))
    }

    fun build(): PropertyValueCollection {
        val list = map {
            PropertyValueItem(it.x.id, it.name, it.value)
        }.toList()

        return PropertyValueCollection(list)
    }
}
