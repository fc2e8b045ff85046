/*
 * Wraps a mutable XObject as an editable dimension definition, so every property reads and writes
 * a field registered in the companion and the builder keeps no state of its own beyond the lazily
 * created member view. A builder is made in one of three ways: copied from an existing Dimension
 * inside XObject.loading, created from a name (which also gets a random globalID), or left empty
 * for JSON creation. repairProperties fills empty formats and sorts members, and both outputs call
 * it first. build then returns an XDimension whose members are built against the new dimension.
 * tempBuild returns a TDimension that keeps this builder's member collection.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.UUID

import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.TDimension
import kd.bos.olapServer2.metadata.xBuilds.XDimension
import kd.bos.olapServer2.metadata.xBuilds.XMember
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XFieldType
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class DimensionBuilder(x: XObject) : INamedBuilder, IXObjectView, IAliasedItem {

    override val x: XObject

    init {
        this.x = x
    }


    @JsonIgnore
    constructor(name: String) : this(XObject()) {
        this.name = name
        // A name-only builder starts with globalID at the field default ComponentMetadata.null_ID,
        // which repairGlobalID then replaces with a random UUID.
        this.repairGlobalID()
    }

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: Dimension) : this() {
        XObject.loading(x, source.xId) {
            this.name = source.name
            this.position = source.position
            this.aliases = source.aliases
            this.globalID = source.globalID
            // Writes the field directly rather than through the allowNull setter, so
            // repairAllowNull does not run and the members copied on the next line are kept as the
            // source has them.
            x.setValue(ALLOWNULL_FIELD, source.allowNull)
            this.members.from(source.members)
            // A source without a default member stores an empty string, because this field is
            // registered as not-null.
            defaultMemberName = source.defaultMember?.name ?: ""
            continuousData = source.continuousData
            dataFormat = source.dataFormat
            indexFormat = source.indexFormat
        }
    }


    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    var position: Int
        get() = x.getValue(POSITION_FIELD) as Int
        set(value) {
            x.setValue(POSITION_FIELD, value)
        }

    /**
     * Created once, so build, repairProperties and repairAllowNull all work on the same
     * MemberBuilderCollection view over the members XObjectList.
     */
    val members: MemberBuilderCollection by lazy {
        MemberBuilderCollection(x.getValue(MEMBERS_FIELD) as XObjectList)
    }

    @get:JsonIgnore
    override var aliases: Collection<String>
        get() {
            // The aliases are stored as one joined string that may be null, and this property
            // converts it both ways through IAliasedItem.Utils.
            return IAliasedItem.Utils.splitAlias(alias)
        }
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

    var allowNull: Boolean
        get() = x.getValue(ALLOWNULL_FIELD) as Boolean
        set(value) {
            x.setValue(ALLOWNULL_FIELD, value)
            // Keeps the members in line with the flag: setting true adds Member.Null if it is
            // absent, and setting false removes it.
            repairAllowNull()
        }

    var defaultMemberName: String
        get() = x.getValue(DEFAULTMEMBERNAME_FIELD) as String
        set(value) {
            x.setValue(DEFAULTMEMBERNAME_FIELD, value)
        }


    var continuousData: Boolean
        get() {
            return x.getValue(CONTINUOUSDATA_FIELD) as Boolean
        }
        set(value) {
            x.setValue(CONTINUOUSDATA_FIELD, value)
        }


    var dataFormat: String
        get() {
            return x.getValue(DATAFORMAT_FIELD) as String
        }
        set(value) {
            x.setValue(DATAFORMAT_FIELD, value)
        }


    var indexFormat: String
        get() {
            return x.getValue(INDEXFORMAT_FIELD) as String
        }
        set(value) {
            x.setValue(INDEXFORMAT_FIELD, value)

        }

    /**
     * repairProperties must run first so that the formats are filled and the members are sorted
     * before their values and count are captured.
     */
    fun build(): XDimension {
        repairProperties()

        val mbc = this.members
        return XDimension(
                x.id,
                this.name,
                this.aliases,
                this.position,
                this.globalID,
                this.allowNull,
                this.continuousData,
                this.dataFormat,
                this.indexFormat,
                this.defaultMemberName,
                this.members.size) { x ->

            val d = x

            // The lambda gets the new dimension, and each member builder builds a Member bound to
            // it in the sorted order of mbc.
            val iterator = mbc.iterator()
            val memberCollection = MemberCollection(
                Array<Member>(mbc.size) { iterator.next().build(d) },
                d)

            // 构建，保持数值，并重写指向表达式（由别的公式现在变成了变量）
            for (newMember in memberCollection) {
                // Pairs each built member with the builder at the same index, which relies on the
                // sort having made position equal to index. The require throws
                // IllegalArgumentException if the globalIDs do not match.
                val oldMember = mbc[newMember.position]
                require(oldMember.globalID == newMember.globalID) // globalID 必须被正确维护
                oldMember.buildOriginalExpression(newMember as XMember, memberCollection)
            }
            memberCollection
        }
    }

    fun tempBuild(): Dimension {
        repairProperties()
        // Unlike build, this passes the builder's own member collection instead of built Member
        // objects.
        return TDimension(
                x.id,
                this.name,
                this.aliases,
                this.position,
                this.globalID,
                this.allowNull,
                this.continuousData,
                this.dataFormat,
                this.indexFormat,
                this.defaultMemberName,
                members)
    }

    /**
     * 计算属性: 格式化如果为空， 成员排序
     */
    internal fun repairProperties() {
        if (this.dataFormat == "") {
            // For example, an empty dataFormat becomes "rk2" when continuousData is true and "dk"
            // otherwise. A non-empty format is left as it is.
            this.dataFormat = if (this.continuousData) "rk2" else "dk"
        }
        if (this.indexFormat == "") {
            // An empty indexFormat becomes "mv3", whatever continuousData is.
            this.indexFormat = "mv3"
        }
        this.members.sortByFixedNumber()// 确保序号及位置排序
    }

    private fun repairAllowNull() {
        if (this.allowNull) {// 需要空的成员
            if (!this.members.contains(Member.Null))
                this.members.add(Member.Null)
        } else {// 需要去掉空的成员
            this.members.remove(Member.Null)
        }
    }


    /**
     * Repairs in order: the dimension's own globalID, then the members' globalIDs, then their
     * fixed numbers.
     */
    fun repair() {
        repairGlobalID()
        this.members.repairGlobalID()
        this.members.repairFixedNumber()
    }

    fun repairGlobalID() {
        // Only the null_ID default is replaced, so an ID that is already set survives repeated
        // repair calls.
        if (this.globalID == ComponentMetadata.null_ID)
            this.globalID = UUID.randomUUID()
    }

    override fun toString(): String {
        return "$name:members[${this.members.count()}],continuousData=$continuousData"
    }

    /**
     * Each field is registered once with XSystemFieldContainer under a name and a number. globalID
     * defaults to null_ID and position defaults to Int.MIN_VALUE until it is assigned.
     */
    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 51)
        val MEMBERS_FIELD = XSystemFieldContainer.registerXObjectListField("members", 52)
        val ALLOWNULL_FIELD = XSystemFieldContainer.registerBooleanField("allowNull", 53)
        val CONTINUOUSDATA_FIELD = XSystemFieldContainer.registerBooleanField("continuousData", 54)
        val DEFAULTMEMBERNAME_FIELD = XSystemFieldContainer.registerNotNullStringField("defaultMemberName", 55)
        val DATAFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("dataFormat", 56)
        val INDEXFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("indexFormat", 57)
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 58)
        val GLOBALID_FIELD = XSystemFieldContainer.registerUUIDField("globalID", 59, ComponentMetadata.null_ID)
        val POSITION_FIELD = XSystemFieldContainer.register("position", 60, XFieldType.Int32, false, Int.MIN_VALUE)
    }
}
