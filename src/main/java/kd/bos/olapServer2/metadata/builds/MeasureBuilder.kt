/*
 * Edits one measure's settings inside an XObject and turns them into a Measure. Each property
 * reads or writes a registered field of that object, so the builder keeps no state of its own
 * beyond it. A builder can start empty for JSON, from a name with a fresh global ID, or as a copy
 * of an existing Measure. build then fills in a default data format and takes the position from
 * the caller.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID
import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getNotSupportedException

class MeasureBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder, IAliasedItem {
    @JsonCreator
    constructor() : this(XObject())

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }
    @get:JsonIgnore
    @set:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(alias)
        set(value) {
            alias = IAliasedItem.Utils.joinAlias(value)
        }
    private var alias: String?
        get() = x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) {
            x.setValue(ALIAS_FIELD, value)
        }
    var globalID: UUID
        get() = x.getValue(GLOBALID_FIELD) as UUID
        set(value) {
            x.setValue(GLOBALID_FIELD, value)
        }
    var dataType: OlapDataTypes
        get() = OlapDataTypes.valueOf(x.getValue(DATATYPE_FIELD) as String)
        set(value) {
            x.setValue(DATATYPE_FIELD, value.name)
        }

    /**
     * Reads as true when the stored flag is set, or when the type is object, or when the measure
     * is a list; a decimal list reports true even with the flag false. The setter stores only the
     * flag.
     */
    var allowNull: Boolean
        get() = (x.getValue(ALLOWNULL_FIELD) as Boolean || dataType == OlapDataTypes.`object` || isList)
        set(value) {
            x.setValue(ALLOWNULL_FIELD, value)
        }

    @get:JsonProperty("isList")
    @set:JsonProperty("isList")
    var isList: Boolean
        get() = x.getValue(ISLIST_FIELD) as Boolean
        set(value) {
            x.setValue(ISLIST_FIELD, value)
        }
    var dataFormat: String
        get() = x.getValue(DATAFORMAT_FIELD) as String
        set(value) {
            x.setValue(DATAFORMAT_FIELD, value)
        }

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
        // A name-only measure would otherwise keep the null ID that GLOBALID_FIELD defaults to, so
        // it gets a random global ID.
        repairGlobalID()
    }

    @JsonIgnore
    constructor(source: Measure) : this() {
        // Copies each setting through the setters into an object loaded under the source's xId.
        XObject.loading(x, source.xId) {
            name = source.name
            aliases = source.aliases
            globalID = source.globalID
            dataType = source.dataType
            allowNull = source.allowNull
            isList = source.isList
            dataFormat = source.dataFormat
        }
    }

    fun build(position: Int): Measure {
        // An empty format is filled from the data type and written back: object gives "object" and
        // decimal gives "decimal". Any other type throws instead of building.
        if (dataFormat == "") {
            dataFormat = when (dataType) {
                OlapDataTypes.`object` -> FileFormatChecker.MeasureFormat_Object
                OlapDataTypes.decimal -> FileFormatChecker.MeasureFormat_Decimal
                else -> throw Res.CommonException_8.getNotSupportedException(dataType)
            }
        }
        // x.id becomes the measure's id, and position comes from the caller.
        return Measure(x.id, name, aliases, position, globalID, allowNull, dataType, isList, dataFormat)
    }

    fun repairGlobalID() {
        // Replaces only the null ID, so an existing global ID survives repeated calls.
        if (globalID == ComponentMetadata.null_ID) {
            globalID = UUID.randomUUID()
        }
    }

    override fun toString(): String {
        return "$name:dataType=$dataType"
    }

    companion object {
        val NAME_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("name", id = 101)
        /**
         * An unset data type reads as object.
         */
        val DATATYPE_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("dataType",
                defaultValue = OlapDataTypes.`object`.name, id = 102)
        val ALLOWNULL_FIELD: XField = XSystemFieldContainer.registerBooleanField("allowNull", id = 103)
        val ISLIST_FIELD: XField = XSystemFieldContainer.registerBooleanField("isList", id = 104)
        val DATAFORMAT_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("dataFormat", id = 105)
        val ALIAS_FIELD: XField = XSystemFieldContainer.registerStringField("alias", id = 106)
        /**
         * Defaults to the null ID, which repairGlobalID treats as unassigned.
         */
        val GLOBALID_FIELD: XField = XSystemFieldContainer.registerUUIDField("globalID", id = 107, defaultValue = ComponentMetadata.null_ID)
    }
}
