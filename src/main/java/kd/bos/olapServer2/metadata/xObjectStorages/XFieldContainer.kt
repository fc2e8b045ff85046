/*
 * Caches the fields of an XObjectStorage, indexed both by name and by id. The storage list is
 * loaded lazily on the first lookup that needs it. An unknown name creates a field with id -1 and
 * marks the container dirty. An unknown non-system id gets a generated name. reset drops the
 * cache, so the next lookup reloads.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import kd.bos.olapServer2.common.NotSupportedException

class XFieldContainer(private val storage: XObjectStorage): Iterable<XField>
{
    /**
     * Both maps hold the same instances, since createField writes each field to both.
     */
    private val _fields = HashMap<String,XField>()
    private val _fieldsById = HashMap<Int,XField>()

    private var _loaded = false
    /**
     * Set only by getOrCreateField and cleared only by reset.
     */
    private var _dirty = false

    fun getOrCreateField(name : String):XField
    {
        require(name.isNotEmpty())

        if(!_loaded)
            load()

        var xField = _fields[name]
        if(xField == null)
        {
            // new fields get a negative id until one is assigned
            xField = createField(-1,name)
            _dirty = true
        }
        return xField
    }

    /**
     * System fields are looked up first; an unknown id at or above MaxSystemFieldId yields a
     * cached field named unDefineField plus the id, without marking dirty.
     */
    fun getField(id:Int):XField
    {
        var field = XSystemFieldContainer.tryGet(id)
        if(field != null)
            return field

        if(id < XField.MaxSystemFieldId)
            throw NotSupportedException("not find system field $id")

        if(!_loaded)
            load()

        field = _fieldsById[id]
        if(field == null)
        {
            field = createField(id,"unDefineField$id")
        }
        return field
    }

    /**
     * Every loaded field is a nullable String field without a default.
     */
    private fun load()
    {
        if (!_loaded)
        {
            for (item in storage.allFields)
            {
                val id = item.key
                val name = item.value

                createField(id,name)
            }
            _loaded = true
        }
    }

    fun tryGetField(name:String):XField?
    {
        require(name.isNotEmpty())

        if(!_loaded)
            load()

        return _fields[name]
    }

    fun getDirty() = _dirty

    private fun createField(id:Int,name:String):XField
    {
        val field = XField(name,id,XFieldType.String,true,null)
        _fields[name] = field
        _fieldsById[id] = field
        return field
    }

    fun reset()
    {
        _fields.clear()
        _fieldsById.clear()
        _loaded = false
        _dirty = false
    }

    /**
     * This does not trigger load, so it yields nothing before the first lookup; order follows
     * HashMap.
     */
    override operator fun iterator(): Iterator<XField>
    {
        return  _fields.values.iterator()
    }
}
