/*
 * Holds the child XObjects of one field of an owner object, and tracks whether entries came from
 * the database and whether the list has changed since. Changes made while the owner is not loading
 * mark both this list and the owner dirty through XObject.__markDirty. Entries can be present but
 * not yet loaded. Iteration, remove, removeIf and sortBy first load every entry that is neither
 * new nor loaded, using the owner's session storage. The companion fills the list from stored ids
 * without marking it dirty, and returns the ids as an IntArrayOutputStream.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayOutputStream

class XObjectList(
    val owner : XObject,
    private val field : XField
) : MutableCollection<XObject> {
    override val size : Int get() {
        return _items.size;
    }

    override fun isEmpty() : Boolean {
        return _items.isEmpty();
    }

    private val _items = ArrayList<XObject>();
    private var _itemsLoaded = false;
    private var _fromDatabase = false;
    private var _dirty = false;

    val fromDatabase : Boolean get(){ return _fromDatabase; }
    val isDirty : Boolean get() { return _dirty; }

    /**
     * While the owner is loading, an added entry only sets fromDatabase and leaves both dirty
     * flags unchanged.
     */
    override fun add(element: XObject): Boolean {
        return if(owner.isLoading) {
            _fromDatabase = true;
            _items.add(element);
        }
        else {
            XObject.__markDirty(owner);
            _dirty = true;
            _items.add(element);
        }
    }
    /**
     * Unlike add, this ignores owner.isLoading. An empty argument returns false and marks nothing
     * dirty.
     */
    override fun addAll(elements: Collection<XObject>): Boolean {
        if(elements.isEmpty()) return false;

        XObject.__markDirty(owner);
        _dirty = true;
        return _items.addAll(elements);
    }

    /**
     * Clearing a list that is already empty leaves the dirty flags untouched.
     */
    override fun clear() {
        if(_items.isNotEmpty()) {
            _items.clear();
            XObject.__markDirty(owner);
            _dirty = true;
        }
    }
    override fun iterator() : MutableIterator<XObject> {
        loadAllItems();
        return Itr(_items.iterator());
    }
    operator fun get(index: Int): XObject {
        return _items[index];
    }
    /**
     * Skips loadAllItems, so the entries it returns may still be unloaded. Removal through this
     * iterator still marks the list and owner dirty.
     */
    fun iteratorWithoutLoad() : Iterator<XObject> {
        return Itr(_items.iterator());
    }
    /**
     * Runs at most once per list: _itemsLoaded is set even when session is null, so a session
     * attached later never triggers loading here. Because pending entries are keyed by id, entries
     * that share an id are loaded only once, through the last one found.
     */
    private fun loadAllItems(){
        if(_itemsLoaded) return;
        val session = owner.session;
        if(session != null) {
            var needLoadObjects : HashMap<Int, XObject>? = null;
            val itms = _items;
            var itm : XObject;
            for(i in 0 until _items.size){itm = itms[i];
                if(itm.isNew || itm.isLoaded) continue;
                if(needLoadObjects == null)  needLoadObjects = HashMap();
                needLoadObjects[itm.id] = itm;
            }
            if(needLoadObjects != null && needLoadObjects.isNotEmpty()) {
                needLoadObjects.forEach { (id, xObj) ->
                    val flds = session.storage.getFieldValues(id); //这里调用了同步读取
                    XObject.__loadObject(xObj, flds, session);
                }
            }
        }
        _itemsLoaded = true;
    }
    /**
     * Matches by identity (===), not equals, and goes through removeIf, so all items are loaded
     * first.
     */
    override fun remove(element: XObject): Boolean {
        return removeIf { it === element; }
    }
    fun removeIf(predicate: (XObject)->Boolean) : Boolean {
        loadAllItems();
        val result = _items.removeIf(predicate);
        if(result){
            XObject.__markDirty(owner);
            _dirty = true;
        }
        return result;
    }
    /**
     * Uses equals and does not load items first, unlike remove.
     */
    override fun removeAll(elements: Collection<XObject>): Boolean {
        val result = _items.removeAll(elements);
        if(result) {
            XObject.__markDirty(owner);
            _dirty = true;
        }
        return result;
    }

    override fun retainAll(elements: Collection<XObject>): Boolean {
        val result = _items.retainAll(elements);
        if(result) {
            XObject.__markDirty(owner);
            _dirty = true;
        }
        return result;
    }

    override fun contains(element: XObject): Boolean {
        return _items.contains(element);
    }

    override fun containsAll(elements: Collection<XObject>): Boolean {
        return _items.containsAll(elements);
    }

    /**
     * Keys may be null. Kotlin's sortBy orders null keys before non-null ones.
     */
    fun <R : Comparable<R>> sortBy(selector: (XObject) -> R?) {
        loadAllItems();
        if (_items.size > 1)
            _items.sortBy(selector);
    }

    private inner class Itr(private val items : MutableIterator<XObject>) : MutableIterator<XObject> {
        override fun hasNext() = items.hasNext();
        override fun next() = items.next();
        override fun remove() {
            items.remove();
            XObject.__markDirty(owner);
            _dirty = true;
        }
    }
    /**
     * Turns items into their ids for __getItemIds without copying them into an array.
     */
    private class IdItr(private val items : Iterator<XObject>) : IntIterator() {
        override fun nextInt() = items.next().id;
        override fun hasNext() = items.hasNext()
    }

    companion object {
        /**
         * 从数据库加载时添加条目，不标记为脏
         */
        internal fun __addFromDatabase(list : XObjectList, session : XObjectSession, itemIds: IntArray){
            // Appends to any entries already present and does not replace them. Each id is
            // resolved through session.getObject.
            list._items.ensureCapacity(itemIds.size);
            for(itemId in itemIds) {
                list._items.add(session.getObject(itemId));
            }
            list._fromDatabase = true;
        }
        internal fun __getItemIds(list : XObjectList) : IntArrayOutputStream {
            val items = list._items;
            val itr = items.iterator();
            // Passes the current item count together with the id iterator.
            return IntArrayOutputStream(IdItr(itr), items.size);
        }
    }
}
