/*
 * Presents an XObjectList as a mutable collection of views. Reads (get, iteration, sortBy) wrap
 * each stored XObject with viewCreator on every access, while add, remove and contains pass each
 * view's x on to the list. Bulk containment, removal and retention are not supported.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import kd.bos.olapServer2.common.NotSupportedException

/**
 * No view is cached, so two calls to get with the same index return separately created views and
 * view identity cannot be relied on.
 */
open class XObjectViewList<V : IXObjectView>(
    protected val items: XObjectList,
    protected val viewCreator: (XObject) -> V
) : MutableCollection<V> {
    /**
     * Throws NotSupportedException, as removeAll and retainAll do, so callers must loop over
     * single-element calls.
     */
    override fun containsAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    override fun contains(element: V): Boolean {
        return items.contains(element.x)
    }

    override val size: Int
        get() = items.size

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    operator fun get(index: Int): V {
        return viewCreator(items[index])
    }

    override fun add(element: V): Boolean {
        return items.add(element.x)
    }

    override fun addAll(elements: Collection<V>): Boolean {
        return items.addAll(elements.map { it.x })
    }

    override fun clear() {
        items.clear()
    }

    override fun iterator(): MutableIterator<V> {
        return Itr(items.iterator())
    }

    override fun remove(element: V): Boolean {
        return items.remove(element.x)
    }

    override fun removeAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    override fun retainAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    /**
     * Reorders the underlying list in place; the selector gets a freshly created view each time a
     * key is computed, which can be more than once per element.
     */
    fun <R : Comparable<R>> sortBy(selector: (V) -> R) {
        return items.sortBy { selector(viewCreator(it)) }
    }

    private inner class Itr(private val source: MutableIterator<XObject>) : MutableIterator<V> {
        override fun hasNext(): Boolean {
            return this.source.hasNext()
        }

        override fun next(): V {
            val result: XObject = this.source.next()
            return viewCreator(result)
        }

        /**
         * Removes the current XObject from the underlying list, so this collection shrinks too.
         */
        override fun remove() {
            this.source.remove()
        }
    }

    companion object {
        fun __getXObjectList(viewList: XObjectViewList<out IXObjectView>): XObjectList {
            return viewList.items
        }
    }
}
