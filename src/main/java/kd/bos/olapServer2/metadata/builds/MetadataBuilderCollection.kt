/*
 * Keeps a list of named builder views over an XObjectList and looks them up by name. Until
 * buildNameIndexes runs, lookups scan the items with isMe. Once the index is built, tryGet goes
 * through a NamedMap and add is refused, so every add must happen before the index is built.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.NamedMap
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer2.tools.Res

/**
 * 类型集合. name-indexes
 */
open class MetadataBuilderCollection<E>(
    items: XObjectList,
    viewCreator: (XObject) -> E)
    : XObjectViewList<E>(items, viewCreator)
    where E : IXObjectView, E : INamedBuilder {

    /**
     * Null while the collection still accepts additions; buildNameIndexes sets it once and nothing
     * here clears it.
     */
    private var _nameIndexes : NamedMap<E>? = null

    fun add(name: String): E {
        // An item added after the index exists would not be in the index, so this fails fast
        // instead.
        require(_nameIndexes == null)
        // Uses the owning session's object factory when there is one, otherwise a standalone
        // XObject.
        val obj = items.owner.session?.createObject() ?: XObject()
        val newItem = viewCreator(obj)
        newItem.name = name
        // Subclass hook that runs after the name is set but before the item joins the list.
        onAdding(name, newItem)
        add(newItem)
        return newItem
    }

    open fun onAdding(name: String, newItem: E) {
    }

    operator fun get(name: String): E
        = this.tryGet(name)
            ?: throw parentName.let {
                // The message names the parent only when a subclass overrides parentName with a
                // non-null value.
                if (it == null) {
                    Res.getRuntimeException(
                        Res.MetadataBuilderCollectionException_1,
                        name)
                } else {
                    Res.getRuntimeException(
                        Res.MetadataBuilderCollectionException_2,
                        it,
                        name)
                }
            }

    fun tryGet(name: String): E? =
        this._nameIndexes.let { nameIndexes ->
            if (nameIndexes != null) nameIndexes.tryGet(name)
            else find { isMe(it, name) }
        }

    protected open fun isMe(item: E, name: String): Boolean {
        return NamedMap.isMe(item, name)
    }

    protected open val parentName: String?
        get() = null

    fun buildNameIndexes() {
        if (this._nameIndexes == null)
            this._nameIndexes = this.createNameIndexes()
    }

    open fun createNameIndexes(): NamedMap<E> {
        // The index is sized to the current item count and filled from the items present now.
        return NamedMap<E>(this.size).also {
            it.addAll(this)
        }
    }

    operator fun contains(name: String) = this.tryGet(name) != null


    fun remove(name: String): Boolean {
        // Each raw item is wrapped with viewCreator so its name can be compared before it is
        // removed.
        return items.removeIf {
            val item = viewCreator(it)
            NamedMap.isMe(item, name)
        }
    }
}
