/*
 * Keeps metadata about root objects and fields, along with per-object field values, in an
 * XObjectDictionary opened on the file at the given path. Each root object or field is described
 * by a meta object. The meta object gets a negative special id from decrementSpecialId and holds
 * one id entry and one name entry. Its id is then appended to the rootObjects or fields list of
 * the meta object XMeta_XRootObject_id (-2). Lookups walk that list and read each meta object
 * through getMetaObject. Ids that callers see come from the dictionary's increasing object and
 * field counters.
 */
package kd.bos.olapServer2.metadata.xObjectStorages.xFiles

import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.xObjects.XObjectDictionary
import kd.bos.olapServer2.metadata.xObjectStorages.IntKeyValue
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * 不提供多字段修改或插入的支持，只能一个字段对应一个进行修改或插入
 */
class XFileStorage(path:String, isReadonly: Boolean) : XObjectStorage() {
    /**
     * The dictionary and close both use this one provider, so it lives exactly as long as the
     * storage.
     */
    private val provider: IByteBufferProvider = DefaultByteBufferProvider(path)
    /**
     * If the dictionary cannot be created over the file, the provider is closed before rethrowing,
     * so a failed constructor does not leave the file open.
     */
    private val dict = try{ XObjectDictionary.create(provider, isReadonly)} catch (ex: Throwable){
        provider.close()
        throw ex
    }

    /**
     * Runs action directly and rethrows any exception unchanged. Nothing here undoes dictionary
     * writes that action made before it failed.
     */
    override fun <R> executeTransaction(action: () -> R): R {
        try{
            return action()
        }
        catch (ex: Exception){
            throw ex
        }
    }

    /**
     * Scans the rootObjects list in order and returns the first entry whose name matches. For
     * example, if the list holds meta objects named "a" (id 5) and "b" (id 6), "b" returns 6 and
     * "c" returns -1.
     */
    override fun tryGetObjectId(name: String): Int {
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while (rootObjectsItr.next()){
            val metaObjId = rootObjectsItr.getValue() as Int
            val (rootObjectId, rootObjectName) = getMetaObject(
                metaObjId,
                XRootObject_RootObjectId_Field.id,
                XRootObject_RootObjectName_Field.id)
            if  (rootObjectName == name) { return rootObjectId }
        }
        return -1
    }

    /**
     * Reads every entry of one meta object and keeps the id and name fields. If a field appears
     * twice, the later value overwrites the earlier one. require throws IllegalArgumentException
     * when either field is missing.
     */
    private fun getMetaObject(metaObjId: Int, idField: Int, nameField: Int): IntKeyValue<String> {
        val metaObjectItr = dict.createEntryIterator(metaObjId)
        var name: String? = null
        var id: Int? = null
        while (metaObjectItr.next()){
            val fieldId = metaObjectItr.fieldId
            if (fieldId == nameField){
                name = metaObjectItr.getValue() as String
            }
            else if(fieldId == idField){
                id = metaObjectItr.getValue() as Int
            }
        }
        require(name != null && id != null)
        return IntKeyValue(id,name)
    }

    /**
     * Entries come back in the iteration order of the rootObjects list.
     */
    override fun getAllRootObjects(): Collection<IntKeyValue<String>> {
        val list = ArrayList<IntKeyValue<String>>()
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while (rootObjectsItr.next()){
            val metaObjId = rootObjectsItr.getValue() as Int
            list.add(getMetaObject(
                metaObjId,
                XRootObject_RootObjectId_Field.id,
                XRootObject_RootObjectName_Field.id))
        }
        return list
    }

    /**
     * The returned id comes from the shared object counter. The meta object describing it gets a
     * separate special id.
     */
    override fun insertRootObject(name: String): Int {
        val xRootObjectId = dict.incrementXObjectId(1).first
        insertRootObject(xRootObjectId, name)
        return xRootObjectId
    }

    /**
     * The meta object's id and name entries are written before its reference is appended to the
     * list.
     */
    private fun insertRootObject(xRootObjectId: Int, name: String) {
        val xObjectId = dict.decrementSpecialId(1).first
        dict.add(xObjectId, XRootObject_RootObjectId_Field.id, xRootObjectId)
        dict.add(xObjectId, XRootObject_RootObjectName_Field.id, name)
        dict.add(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id, xObjectId)
    }

    /**
     * The ids are supplied by the caller and not drawn from incrementXObjectId, so the object
     * counter is not advanced here.
     */
    override fun batchInsertRootObjects(list: Iterable<IntKeyValue<String>>) {
        for ((rootObjectId, rootObjectName) in list){
            insertRootObject(rootObjectId, rootObjectName)
        }
    }

    /**
     * Duplicate names in the input collapse into one set entry, and each name is looked up in
     * constant time. For each match, the meta object's own entries are removed first, then the
     * list entry at the iterator's current position.
     */
    override fun removeRootObjects(names: Iterable<String>) {
        val nameSet = names.toHashSet()
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while (rootObjectsItr.next()){
            val metaObjId = rootObjectsItr.getValue() as Int
            val rootObjectName = getMetaObject(
                metaObjId,
                XRootObject_RootObjectId_Field.id,
                XRootObject_RootObjectName_Field.id).component2()
            if  (nameSet.contains(rootObjectName)) {
                removeObject(metaObjId)
                dict.remove(rootObjectsItr.entryIndex)
            }
        }
    }

    /**
     * Deletes every entry stored under objectId, one entry index at a time.
     */
    private fun removeObject(objectId: Int) {
        val xObjectItr = dict.createEntryIterator(objectId)
        while (xObjectItr.next()){
            dict.remove(xObjectItr.entryIndex)
        }
    }

    override fun removeObjects(ids: Iterable<Int>) {
        for(id in ids){
            removeObject(id)
        }
    }

    /**
     * Reserves count consecutive object ids from the dictionary counter and returns them as a
     * progression.
     */
    override fun createObjectIntRange(count: Int): IntProgression {
        return dict.incrementXObjectId(count)
    }

    override fun createFieldIntRange(count: Int): IntProgression {
        return dict.incrementFieldId(count)
    }

    /**
     * The !! throws NullPointerException if any stored value is null.
     */
    override fun getFieldValues(objectId: Int): List<IntKeyValue<Any>> {
        val list = ArrayList<IntKeyValue<Any>>()
        val fieldValuesItr = dict.createEntryIterator(objectId)
        while (fieldValuesItr.next()){
            val fieldId = fieldValuesItr.fieldId
            val value = fieldValuesItr.getValue()!!
            list.add(IntKeyValue(fieldId, value))
        }
        return list
    }

    /**
     * Groups every entry in the dictionary by objectId. The first entry seen for an object creates
     * its list, and later entries are appended to it.
     */
    override fun getAllFieldValues(): Map<Int, List<IntKeyValue<Any>>> {
        val map = HashMap<Int, MutableList<IntKeyValue<Any>>>()
        val itr = dict.createEntryIterator()
        while (itr.next()){
            val list = map[itr.objectId]
            if(list == null){
                map[itr.objectId] = mutableListOf(IntKeyValue(itr.fieldId, itr.getValue()!!))
            }
            else{
                list.add(IntKeyValue(itr.fieldId, itr.getValue()!!))
            }
        }
        return map
    }


    /**
     * Rebuilt from the fields list on every access, not cached.
     */
    override val allFields: List<IntKeyValue<String>> get() {
        val list = ArrayList<IntKeyValue<String>>()
        val xFieldsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_Fields_Field.id)
        while (xFieldsItr.next()){
            val xObjectId = xFieldsItr.getValue() as Int
            list.add(getMetaObject(
                xObjectId,
                XField_FieldId_Field.id,
                XField_FieldName_Field.id))
        }
        return list
    }

    /**
     * The field id returned to callers and the meta object's special id come from different
     * counters. Only the meta object's id goes into the fields list.
     */
    override fun insertField(name: String): Int {
        val customerFieldId = dict.incrementFieldId(1).first
        val xObjectId = dict.decrementSpecialId(1).first
        dict.add(xObjectId, XField_FieldId_Field.id,customerFieldId)
        dict.add(xObjectId, XField_FieldName_Field.id,name)
        dict.add(XMeta_XRootObject_id, XMeta_Fields_Field.id, xObjectId)
        return customerFieldId
    }

    override fun insertFieldValue(objectId: Int, fieldId: Int, value: Any) {
        dict.add(objectId,fieldId,value)
    }

    /**
     * Removes every value stored for this object and field pair, so several entries can go at
     * once.
     */
    override fun removeFieldValues(objectId: Int, fieldId: Int) {
        val itr = dict.createEntryIterator(objectId, fieldId)
        while (itr.next()){
            dict.remove(itr.entryIndex)
        }
    }

    /**
     * Overwrites every matching entry and returns how many were changed. If none exist, the result
     * is 0 and nothing is inserted.
     */
    override fun updateValue(objectId: Int, fieldId: Int, value: Any): Int {
        val itr = dict.createEntryIterator(objectId, fieldId)
        var updateRow = 0
        while (itr.next()){
            ++ updateRow
            dict.update(itr.entryIndex, value)
        }
        return updateRow
    }

    /**
     * Stored in and read from the dictionary, so it is not held in this object.
     */
    var metadataVersion: Version
        get() = dict.metadataVersion
        set(value) {
            dict.metadataVersion = value
        }

    val changeVersion: Long
        get() = dict.changeVersion

    override fun flush() {
        dict.flush()
    }

    /**
     * Releases only the provider and does not call dict.flush.
     */
    override fun close() {
        provider.close()
    }

    companion object {
        // id of the meta object that holds the root object and field lists
        const val XMeta_XRootObject_id = -2
        /**
         * These numeric ids, 1001 to 1006, are the field ids carried by the entries in the file,
         * and reads of stored metadata match on them.
         */
        val XMeta_XRootObjects_Field: XField = XSystemFieldContainer.registerXObjectListField("rootObjects", 1001)
        val XMeta_Fields_Field: XField = XSystemFieldContainer.registerXObjectListField("fields", 1002)
        val XRootObject_RootObjectId_Field: XField = XSystemFieldContainer.registerXObjectListField("rootObjectId", 1003)
        val XRootObject_RootObjectName_Field: XField = XSystemFieldContainer.registerNotNullStringField("rootObjectName", 1004)
        val XField_FieldId_Field: XField = XSystemFieldContainer.registerXObjectListField("fieldId", 1005)
        val XField_FieldName_Field: XField = XSystemFieldContainer.registerNotNullStringField("fieldName", 1006)
    }
}
