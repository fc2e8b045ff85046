/*
 * Keeps an in-memory identity map of XObjects read from or created for an XObjectStorage, indexed
 * three ways: every object in a list, named root objects by name, and stored objects by
 * non-negative id. Name lookups check the cache first, then the storage, and record a miss as a
 * DbNotExistedId placeholder so later lookups skip storage. save() marks what live roots reach and
 * treats stored but unreachable objects as deleted. Then, in one transaction, it inserts new
 * fields, removes deleted objects, gives new reachable objects ids, writes changed values and
 * updates root names, before clearing every cache and flushing.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

class XObjectSession {
    companion object {
        /**
         * Id of an object that has no stored row yet; save replaces it with an allocated id.
         */
        const val NewObjectId = -1
        /**
         * Id of a placeholder for a name that was looked up but is not in storage.
         */
        const val DbNotExistedId = Int.MIN_VALUE

        /**
         * Adds the object to each index that applies: always the list, the name map only when
         * named, the id map only when the id is non-negative; unlike getObject it never sets the
         * dirty flag.
         */
        fun __registerObject(session: XObjectSession, xObj: XObject) {
            session._xObjects.add(xObj)
            val name = xObj.name
            if (name != null) {
                session._xRootObjects[name] = xObj
            }
            if (xObj.id >= 0) {
                session._xObjectsById[xObj.id] = xObj
            }
        }

        /**
         * Makes an object for every root name first, so that getObject(key) in the second loop
         * reuses it instead of creating an unnamed duplicate; passing the session to __loadObject
         * lets it resolve ids against the same cache.
         */
        fun loadAll(storage: XObjectStorage): XObjectSession {
            val session = XObjectSession(storage)
            for ((id, name) in storage.getAllRootObjects()) {
                session.getObject(id, name)
            }
            for (objValue in storage.getAllFieldValues()) {
                val x = session.getObject(objValue.key)
                XObject.__loadObject(x, objValue.value, session)
            }

            return session
        }
    }

    constructor() : this(null)

    /**
     * With no storage, reading storage or fields throws NotSupportedException.
     */
    constructor(storage: XObjectStorage?) {
        _storage = storage
        _fields = storage?.let { XFieldContainer(it) }
    }

    private val _storage: XObjectStorage?
    private val _fields: XFieldContainer?
    private val _xObjects = ArrayList<XObject>()
    private val _xRootObjects = HashMap<String, XObject>()
    private val _xObjectsById = HashMap<Int, XObject>()

    val storage: XObjectStorage
        get() = _storage ?: throw NotSupportedException()
    val fields: XFieldContainer
        get() = _fields ?: throw NotSupportedException()

    /**
     * An unknown name, or one cached as a DbNotExistedId placeholder by tryGetObject or
     * removeObject, gets a fresh NewObjectId object that replaces the name mapping and marks the
     * session dirty; a name removed in this session throws instead.
     */
    fun getOrCreateObject(name: String): XObject {
        require(name.isNotEmpty())
        var xObj = _xRootObjects[name]
        if (xObj == null) {
            // Any negative result counts as not stored and is normalised to NewObjectId.
            var objectId = storage.tryGetObjectId(name)
            if (objectId < 0) {
                objectId = NewObjectId
            }
            xObj = getObject(objectId, name)
        }
        if (xObj.id == DbNotExistedId) {
            xObj = getObject(NewObjectId, name)
        }
        if (xObj.isDeleted) {
            throw Res.getRuntimeException(Res.XObjectSessionException_1, name)
        }
        return xObj
    }

    /**
     * Gives null both for names absent from storage and for names removed in this session; a miss
     * still leaves a cached placeholder behind.
     */
    fun tryGetObject(name: String): XObject? {
        val xObj = getObjectByNameCore(name)
        return if (!xObj.isDeleted && xObj.id != DbNotExistedId) xObj else null
    }

    private fun getObjectByNameCore(name: String): XObject {
        require(name.isNotEmpty())
        var xObj = _xRootObjects[name]
        if (xObj == null) {
            val objectId = storage.tryGetObjectId(name)
            if (objectId < 0) {
                // The placeholder is not added to _xObjects, so save never gives it an id or
                // writes its values.
                xObj = XObject(this, name, DbNotExistedId)
                _xRootObjects[name] = xObj
            } else {
                xObj = getObject(objectId, name)
            }
        }
        return xObj
    }

    fun getObject(objectId: Int): XObject {
        return getObject(objectId, null)
    }

    /** 创建对象时调用。  */
    fun addObjectOnCreate(xObj: XObject) {
        // Differs from addObjectOnOpen only in the AtomicInteger seeded with -1 passed to the
        // walk.
        XObject.__walkAddToSession(xObj, this, AtomicInteger(-1))
    }

    /** 打开现有对象时调用。  */
    fun addObjectOnOpen(xObj: XObject) {
        XObject.__walkAddToSession(xObj, this, null)
    }

    /**
     * Non-negative ids are served from the id map when present; a negative id always yields a new
     * object, so two calls with NewObjectId give two distinct objects. A given name overwrites any
     * earlier mapping for it.
     */
    private fun getObject(objectId: Int, name: String?): XObject {
        var xObj: XObject? = null
        if (objectId >= 0) {
            xObj = _xObjectsById[objectId]
        }
        if (xObj == null) {
            xObj = XObject(this, name, objectId)
            _xObjects.add(xObj)
            if (name != null) {
                _xRootObjects[name] = xObj
            }
            if (objectId >= 0) {
                _xObjectsById[objectId] = xObj
            } else {
                _dirty = true
            }
        }
        return xObj
    }

    /**
     * The object is in no index, so it is written by save only if a root reaches it; otherwise
     * walk leaves it unmarked and step 2 gives it no id.
     */
    fun createObject(): XObject {
        val xObj = XObject(this, null, NewObjectId)
        _xObjects.add(xObj)
        _dirty = true
        return xObj
    }

    /**
     * An unknown name becomes a placeholder that is then marked deleted. A stored object leaves
     * the id map, so a later getObject(id) builds a fresh object. The name mapping stays so save
     * can drop the root name.
     */
    fun removeObject(name: String) {
        val xObj = getObjectByNameCore(name)
        if (!xObj.isDeleted) {
            if (xObj.id >= 0) {
                // 待删除
                _xObjectsById.remove(xObj.id)
            }
            XObject.__markIsDeleted(xObj)
            _dirty = true
        }
    }

    private var _dirty = false

    val dirty: Boolean
        get() = _dirty

    /**
     * After this, objects held by callers belong to no index; later lookups build new objects from
     * storage.
     */
    private fun reset() {
        _xObjects.clear()
        _xRootObjects.clear()
        _xObjectsById.clear()
        fields.reset()
        _dirty = false
    }

    fun save() {

        // 标记所有 Ref
        var deletedObjects = walk()
        if (deletedObjects.isNotEmpty()) {
            // 如果待删除列表不为空，则可用检查一下删除对象的引用的对象。
            var loaded = false
            for (delXObj in deletedObjects) {
                // If loading what a deleted object refers to brought in more objects, walk again
                // so those that are unreachable are deleted too.
                val isLoad = XObject.__loadAllRefObjects(delXObj)
                loaded = isLoad || loaded
            }
            if (loaded) {
                // 重新标记
                deletedObjects = walk()
            }
        }
        storage.executeTransaction {
            // Field ids are assigned before any value rows are written, since the rows are keyed
            // by field.id.
            if (fields.getDirty()) {
                // 插入新字段
                for (field in fields) {
                    if (field.id < 0) {
                        XField.__resetId(field, storage.insertField(field.name))
                    }
                }
            }

            // 1.删除
            if (deletedObjects.isNotEmpty()) {
                storage.removeObjects(deletedObjects.map { it.id })
            }

            // 2.分配新 Id
            val newObjects = ArrayList<XObject>()
            for (xObj in _xObjects) {
                if (XObject.__isRef(xObj)) {
                    if (xObj.isNew) {
                        newObjects.add(xObj)
                    }
                }
            }
            if (newObjects.isNotEmpty()) {
                // Ids are handed out in list order; for example, three new objects and a range
                // 10..12 get 10, 11 and 12.
                val ids = storage.createObjectIntRange(newObjects.size).iterator()
                for (xObj in newObjects) {
                    XObject.__resetId(xObj, ids.nextInt())
                }
            }

            // 3.保存
            for (xObj in _xObjects) {
                if (XObject.__isRef(xObj)) {
                    // A deleted object that a root still reaches fails here, inside the
                    // transaction.
                    require(!xObj.isDeleted)
                    if (!xObj.isDirty) continue
                    // 3.1.插入新值
                    XObject.__insertValues(xObj) { field, value ->
                        val dbValue = when (field.type) {
                            // References are stored as the target's id, lists as they are, and
                            // other values only when non-null and different from the field
                            // default; for example, a default of 0 with a value of 0 writes no
                            // row.
                            XFieldType.XObject -> (value as? XObject)?.id
                            XFieldType.List -> value
                            else -> value.takeIf { it != null && it != field.defaultValue }
                        }
                        if (dbValue != null) {
                            storage.insertFieldValue(xObj.id, field.id, dbValue)
                        }
                    }
                    // 3.2.更新变化值
                    XObject.__updateValues(xObj) { field, value ->
                        val dbValue = when (field.type) {
                            XFieldType.XObject -> (value as? XObject)?.id
                            XFieldType.List -> value
                            else -> value.takeIf { it != null && it != field.defaultValue }
                        }
                        if (dbValue != null) {
                            storage.updateValue(xObj.id, field.id, dbValue)
                        } else {
                            // A value that maps to null, such as one cleared or set back to its
                            // default, deletes the stored row.
                            storage.removeFieldValues(xObj.id, field.id)
                        }
                    }
                }
            }

            // 4.更新 Root 对象
            val removedRootNames = ArrayList<String>()
            val addXRootObjects = ArrayList<IntKeyValue<String>>()
            // New roots are inserted with the ids allocated in step 2.
            for (entry in _xRootObjects) {
                val xObj = entry.value
                val name = entry.key
                if (xObj.isDeleted) {
                    removedRootNames.add(name)
                } else if (xObj.isNew) {
                    addXRootObjects.add(IntKeyValue(xObj.id, name))
                }
            }
            if (removedRootNames.isNotEmpty()) {
                storage.removeRootObjects(removedRootNames)
            }
            if (addXRootObjects.isNotEmpty()) {
                storage.batchInsertRootObjects(addXRootObjects)
            }
        }

        // reset
        reset()

        // save to disk
        storage.flush()
    }

    private fun walk(): List<XObject> {
        for (obj in _xObjects) {
            XObject.__markNotRef(obj)
        }
        for (xObj in _xRootObjects.values) {
            if (!xObj.isDeleted && xObj.id != DbNotExistedId) {
                XObject.__walkMarkRef(xObj, this)
            }
        }
        var deletedObjectIds: MutableList<XObject>? = null
        for (xObj in _xObjects) {
            // Only objects with stored ids are reported; an unreachable new object is just never
            // written.
            if (xObj.id >= 0 && !XObject.__isRef(xObj)) {
                if (deletedObjectIds == null) deletedObjectIds = ArrayList()
                deletedObjectIds.add(xObj)
            }
        }
        return deletedObjectIds ?: emptyList()
    }
}
