/*
 * Describes one metadata command: an action applied to a named object of a given metadata type
 * under an owner, plus child items such as members and valid-data rules. Object-wide settings live
 * in a string map that is serialized as properties and wrapped in a PropertyBag. Each typed
 * property converts its value to and from those strings. The getters apply !! to each looked-up
 * value, so a setting that yields null throws instead of falling back to a default.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.HashMap
import java.util.Locale

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapDataTypes

/**
 * 存放某个对象(某个维度或度量值等)的全部属性
 */
class MetadataCommandInfo : CommandInfo() {
    /**
     * Keeps create when the JSON omits action, just as metadataType keeps Unknown.
     */
    @JsonProperty("action")
    var action: CommandTypes = CommandTypes.create

    @JsonProperty("metadataType")
    var metadataType: MetadataTypes = MetadataTypes.Unknown
    @JsonProperty("name")
    var name: String = ""
    @JsonProperty("ownerUniqueName")
    var ownerUniqueName: String = ""
    /**
     * Child items are deserialized polymorphically from their type tag, as declared on
     * MetadataItem.
     */
    @JsonProperty("items")
    public val items: MutableList<MetadataItem> = mutableListOf()

    //#region 单实例通用属性组

    @JsonProperty("properties")
    private var propertyMap: HashMap<String, String>? = null
    /**
     * Built once, on first access, from propertyMap. If no map was deserialized, an empty one is
     * created and stored in propertyMap first, so values set later are serialized with the
     * command.
     */
    @get:JsonIgnore
    public val properties:PropertyBag by lazy{propertyMap?.let{PropertyBag(it)}?:run{propertyMap=HashMap<String, String>();PropertyBag(propertyMap!!)}}

    /**
     * Adds one MemberMetadataItem per name in argument order; duplicate names are not checked.
     */
    fun addMembers(vararg items: String){
        val target = this.items;
        for(item:String in items){
            target.add(MemberMetadataItem(item))
        }
    }

    /**
     * Appends a single DefaultValidDataRuleMetadataItem named name that holds all the given sets.
     */
    fun addValidDataRule(name:String, vararg items:ValidSet){
        val target = this.items;
        target.add(DefaultValidDataRuleMetadataItem(name).addItems(*items));
    }

    @get:JsonIgnore
    var defaultMemberName: String
        get() {
            return (properties["defaultMemberName"])!!
        }
        set(value) {
            (properties["defaultMemberName"]) = value;
        }

    @get:JsonIgnore
    var dataType: OlapDataTypes
        get() {
            val str = properties["dataType"]!!
            // An empty stored value maps to object. Any other value must match an OlapDataTypes
            // constant name exactly, or valueOf throws IllegalArgumentException.
            return if ((str.isEmpty())) OlapDataTypes.`object` else OlapDataTypes.valueOf(str)
        }
        set(value) {
            (properties["dataType"]) = value.name
        }

    // 度量值的dataType为object时总是允许null
    @get:JsonIgnore
    var allowNull: Boolean
        get() {
            // Object-typed measures report true whatever allowNull holds. For a measure this still
            // reads dataType, so dataType must be set; other metadata types skip that read because
            // && stops early.
            if (metadataType == MetadataTypes.Measure && dataType == OlapDataTypes.`object`)
                return true;

            // Setters here store "true" or "false", which convertToBoolean reads back as the same
            // value.
            return convertToBoolean((properties["allowNull"])!!)
        }
        set(value) {
            (properties["allowNull"]) = (if ((value)) "true" else "false")
        }

    @get:JsonIgnore
    var dimensionContinuousData: Boolean
        get() {
            return convertToBoolean((properties["dimensionContinuousData"])!!)
        }
        set(value) {
            (properties["dimensionContinuousData"]) = (if ((value)) "true" else "false")
        }

    // 删除模型
    @get:JsonIgnore
    var preventDropCubeWhenRowExists: Boolean
        get() {
            return convertToBoolean((properties["preventDropCubeWhenRowExists"])!!)
        }
        set(value) {
            (properties["preventDropCubeWhenRowExists"]) = (if ((value)) "true" else "false")
        }

    // 删除维度成员
    @get:JsonIgnore
    var allowDropMemberWhenRowReferenced: Boolean
        get() {
            return convertToBoolean((properties["allowDropMemberWhenRowReferenced"])!!)
        }
        set(value) {
            (properties["allowDropMemberWhenRowReferenced"]) = (if ((value)) "true" else "false")
        }

    @get:JsonIgnore
    var allowDropMemberWithNullData: Boolean
        get() {
            return convertToBoolean((properties["allowDropMemberWithNullData"])!!)
        }
        set(value) {
            (properties["allowDropMemberWithNullData"]) = (if ((value)) "true" else "false")
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var memberAggShieldRule: String
        get() {
            return (properties["aggShieldRule"])!!
        }
        set(value) {
            (properties["aggShieldRule"]) = value
        }

    // 聚合，存储策略
    @get:JsonIgnore
    @set:JsonIgnore
    var storageType: MemberStorageTypes
        get() {
            return MemberStorageTypes.codeToStorageType(properties["storageType"]!!)
        }
        set(value) {
            if (value == MemberStorageTypes.Stored) {
                // Uses the same scheme as MemberMetadataItem: Stored becomes an empty string and
                // any other type its code.
                properties["storageType"] = ""
            } else {
                properties["storageType"] = value.code!!
            }
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var newName: String
        get() {
            return (properties["newName"])!!
        }
        set(value) {
            properties["newName"] = value
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var alias: String
        get() {
            return (properties["alias"])!!
        }
        set(value) {
            properties["alias"] = value
        }

    //#endregion

    private fun convertToBoolean(value: String): Boolean {
        // Returns true for "true", "t", "1" or "-1", and also for "true" or "t" in any letter
        // case, such as "T" or "TRUE". Anything else, such as "0", "yes" or "2", gives false.
        return !((value !in arrayOf<String?>("true", "t", "1", "-1")) && (value.lowercase(Locale.ROOT) !in arrayOf<String>("true", "t")))
    }
}
