/*
 * Describes a named, typed field of an XObject, and converts or checks values for it. A field gets
 * its id at construction. A negative placeholder id can be replaced once, through __resetId, and
 * ids at or below MaxSystemFieldId count as system. convertFrom coerces loosely typed input into
 * the field's type. checkValue instead rejects any value whose runtime type does not already
 * match, and rejects null unless allowNull is set.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.UUID
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

open class XField(
    val name:String
    ,internalId:Int
    ,val type: XFieldType
    ,val allowNull:Boolean
    ,val defaultValue:Any?)
{
    companion object
    {
        // ids up to this value are reserved for system fields
        const val MaxSystemFieldId = 10000

        // Replaces a negative placeholder id with a real one; the checks fail once the id is
        // non-negative, so each field can be renumbered at most once.
        fun __resetId(field:XField,newId:Int)
        {
            require(field.id < 0)
            require(newId >= 0)

            field._id = newId
        }

        // Boolean passes as is; Int 1 and String "1" give true, while any other Int or String
        // gives false, e.g. 2 or "true"; other types throw.
        private fun toBoolean(value:Any):Boolean
        {
            when(value)
            {
                is Boolean ->return value
                is Int     ->return value == 1
                is String  ->return value == "1"
                else -> throw NotSupportedException()
            }
        }

        private fun toStringX(value:Any):String
        {
            if(value is String)
            {
                return value
            }
            throw  NotSupportedException()
        }

        // UUID.fromString throws on malformed text.
        private fun toUUID(value:Any):UUID
        {
            when(value)
            {
                is UUID   ->return value
                is String ->return UUID.fromString(value)
                else -> throw NotSupportedException()
            }
        }

        // Long is narrowed with toInt, so out-of-range values wrap, e.g. 4294967297L gives 1;
        // non-numeric strings make toInt throw NumberFormatException.
        fun toInt(value:Any) : Int
        {
            when(value)
            {
                is Int      -> return value
                is Long     -> return value.toInt()
                is String   -> return value.toInt()
                else -> throw Res.getRuntimeException(Res.XObjectException_1,value)
            }
        }
    }

    /**
     * A nullable field may not carry a default, so allowNull with a non-null defaultValue throws
     * IllegalArgumentException.
     */
    init {
        if(allowNull)
            require(defaultValue == null)
    }

    private var _id = internalId

    val id get() = _id
    /**
     * The range also includes negative placeholder ids such as -1.
     */
    val isSystem get()  = _id <= MaxSystemFieldId

    /**
     * XObject and List types have no conversion here and throw.
     */
    open fun convertFrom(value:Any):Any
    {
        when(type)
        {
            XFieldType.Int32 -> return toInt(value)
            XFieldType.Boolean-> return toBoolean(value)
            XFieldType.String -> return toStringX(value)
            XFieldType.UUID -> return toUUID(value)
            else->throw NotSupportedException()
        }
    }

    /**
     * No coercion happens here, e.g. a Long on an Int32 field throws; List fields reject every
     * non-null value.
     */
    open fun checkValue(xObj:XObject,value:Any?)
    {
        if(value == null)
        {
            if(!allowNull)
            {
                throw NotSupportedException("$name can't set null.")
            }
            return
        }
        when(this.type)
        {
            XFieldType.Int32 ->
                if(value !is Int)
                    throw NotSupportedException("$name need set int.")

            XFieldType.Boolean ->
                if(value !is Boolean)
                    throw NotSupportedException("$name need set bool.")

            XFieldType.String ->
                if(value !is String)
                    throw NotSupportedException("$name need set string.")

            XFieldType.UUID ->
                if(value !is UUID)
                    throw NotSupportedException("$name need set UUID.")

            XFieldType.XObject ->
                if(value !is XObject)
                    throw NotSupportedException("$name need set XObject.")

            XFieldType.List ->
                throw NotSupportedException("$name is readonly.")

            else ->throw NotSupportedException()
        }
    }

    /**
     * Formats as name[type]:id, e.g. amount[Int32]:10001.
     */
    override fun toString(): String {
        return name + '[' + type + "]:" + id
    }


}
