/*
 * Holds the editable definition of one dimension member inside an XObject, and every property
 * reads or writes one registered system field of that object. The fixed number also records
 * deletion: a negative value marks a deleted member, and Int.MIN_VALUE means no number has been
 * set. To turn the definition into a runtime member, call build first. buildOriginalExpression and
 * buildAggShieldRule then attach the calculation and the shield masker to the XMember it returns,
 * using the collections passed in.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.AggShieldRuleCollection
import kd.bos.olapServer2.metadata.ComponentMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.IAliasedItem
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.TMember
import kd.bos.olapServer2.metadata.xBuilds.XMember
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XFieldType
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import java.util.UUID

/**
 * 维度成员，定义序号生成算法
 */
class MemberBuilder : IXObjectView, INamedBuilder, IAliasedItem {
    /**
     * Backing store for all properties below; it is not written to JSON itself.
     */
    @JsonIgnore
    override val x: XObject

    /**
     * Wraps the given XObject, so every setter writes straight into it.
     */
    constructor(x: XObject) {
        this.x = x
    }

    /**
     * Used by Jackson, which then fills the properties through the annotated setters.
     */
    @JsonCreator
    constructor() {
        x = XObject()
    }

    @JsonIgnore
    constructor(name: String) {
        x = XObject()
        this.name = name
        // Gives a member created by name a non-zero ID at once.
        repairGlobalID()
    }

    constructor(source: Member) {
        x = XObject()
        // Copies the runtime member into a new XObject under the source's xId; the shield rule is
        // kept only by the name of its source rule.
        XObject.loading(x, source.xId) {
            name = source.name
            aliases = source.aliases
            fixedNumber = source.position
            globalID = source.globalID
            storageType = source.storageType
            calcExpression = LambdaBuilder.from(source.tryGetOriginal())
            aggShieldRule = source.aggShieldRuleMasker?.source?.name
        }
    }

    fun repairGlobalID() {
        // Replaces the ID with a random UUID only when both 64-bit halves are zero, so an existing
        // ID is never changed.
        if (globalID.mostSignificantBits == 0L && globalID.leastSignificantBits == 0L) {
            globalID = UUID.randomUUID()
        }
    }

    @get:JsonProperty("id")
    @set:JsonProperty("id")
    var globalID: UUID
        get() = x.getValue(GLOBALID_FIELD) as UUID
        set(value) {
            x.setValue(GLOBALID_FIELD, value)
        }

    /**
     * 非负数：成员的固定序号；
     * 负数：被标注为删除的成员，值为 -(原序号 + 1)；
     * Int.MIN_VALUE：尚未设置
     */
    var fixedNumber: Int
        get() = x.getValue(FIXED_NUMBER_FIELD) as Int
        set(value) = x.setValue(FIXED_NUMBER_FIELD, value)

    /**
     * 是否已设置固定Number
     */
    val isSettableFixedNumber: Boolean get() = x.getValue(FIXED_NUMBER_FIELD) != Int.MIN_VALUE

    /**
     * 获取原始的固定Number（删除标记会被还原）
     * -1 : 表示固定Number还没有被设置
     */
    val originalFixedNumber: Int
        get() {
            val num = fixedNumber
            if (!isSettableFixedNumber) {
                return -1
            }
            // Reverses the deletion encoding, for example -4 becomes -(-4) - 1 = 3, while 3 stays
            // 3.
            return if (num < 0) -num - 1 else num
        }

    /**
     * 是否标记为删除
     */
    val isDeleted: Boolean
        get() {
            val num = fixedNumber
            // Int.MIN_VALUE is negative but means unset, so it is excluded.
            return num < 0 && num != Int.MIN_VALUE
        }

    /**
     * 标注删除
     */
    fun markIsDeleted() {
        require(!isDeleted)
        // Example: number 3 becomes -4, and number 0 becomes -1, so a deleted member at position 0
        // is still negative. The require stops a second call from encoding the number again.
        fixedNumber = -(fixedNumber + 1)
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)

    @get:JsonIgnore
    @set:JsonIgnore
    override var aliases: Collection<String>
        get() = IAliasedItem.Utils.splitAlias(alias)
        set(value) {
            // All aliases are kept joined in the single nullable alias field.
            alias = IAliasedItem.Utils.joinAlias(value)
        }

    private var alias: String?
        get() = x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) {
            x.setValue(ALIAS_FIELD, value)
        }

    /**
     * Stored as the enum's name string, with Stored as the registered default; valueOf throws
     * IllegalArgumentException if the stored text matches no constant.
     */
    var storageType: MemberStorageTypes
        get() = MemberStorageTypes.valueOf(x.getValue(STORAGETYPE_FIELD) as String)
        set(value) {
            x.setValue(STORAGETYPE_FIELD, value.name)
        }

    /**
     * Stored as a nested XObject, and LambdaBuilder.select converts it in both directions.
     */
    var calcExpression: LambdaBuilder?
        get() = LambdaBuilder.select(x.getValueWithNull(CALCEXPRESSION_FIELD) as XObject?)
        set(value) = x.setValue(CALCEXPRESSION_FIELD, LambdaBuilder.select(value))

    var aggShieldRule: String?
        get() = x.getValueWithNull(AGGSHIELDRULE_FIELD) as String?
        set(value) = x.setValue(AGGSHIELDRULE_FIELD, value)

    fun build(dimension: Dimension): XMember {
        // The expression and the shield rule are not passed here; the build* methods below attach
        // them to this result.
        return XMember(x.id, name, aliases, fixedNumber, globalID, dimension, storageType)
    }

    fun buildOriginalExpression(runtimeMember: XMember, members: MemberCollection) {
        // Deleted members get no calculation.
        if (runtimeMember.isDeleted)
            return
        val calcExpression = this.calcExpression ?: return
        // Any expression other than an aggregation lambda fails the whole build.
        val xAggLambda = calcExpression as? AggLambdaBuilder
            ?: throw RuntimeException("Only support AggLambda")

        runtimeMember.resetOriginalExpression(MultiDimensionAggUnit.create(runtimeMember.name, xAggLambda, members))
    }

    fun buildAggShieldRule(runtimeMember: XMember, aggShieldRules: AggShieldRuleCollection, dimensions: DimensionCollection) {
        val aggShieldRuleName = aggShieldRule
        val aggShieldRule: AggShieldRule
        // A null or empty rule name falls back to AggShieldRule.All.
        if (aggShieldRuleName == null || aggShieldRuleName == "")
            aggShieldRule = AggShieldRule.All
        else
            aggShieldRule = aggShieldRules[aggShieldRuleName]

        // With All, the member gets no masker at all.
        if (aggShieldRule != AggShieldRule.All)
            runtimeMember.resetAggShieldRuleMasker(aggShieldRule.createAggShieldMemberRule(dimensions, runtimeMember))
    }

    fun tempBuild(dimension: Dimension): Member {
        // Builds a TMember with the same data as build, passing null as its last argument.
        return TMember(x.id, name, aliases, fixedNumber, globalID, dimension, storageType, null)
    }

    override fun toString(): String {
        return "$name:storageType=$storageType" + if (calcExpression == null) "" else ",calcExpression=$calcExpression"
    }

    companion object {
        /**
         * Registers each stored property with its key and, where given, its default value.
         */
        val GLOBALID_FIELD
                = XSystemFieldContainer.registerUUIDField("globalID", 151, ComponentMetadata.null_ID)
        val NAME_FIELD
                = XSystemFieldContainer.registerNotNullStringField("name", 152)
        val STORAGETYPE_FIELD
                = XSystemFieldContainer.registerNotNullStringField("storageType", 153, MemberStorageTypes.Stored.name)
        val CALCEXPRESSION_FIELD
                = XSystemFieldContainer.registerXObjectField("calcExpression", 154)
        val AGGSHIELDRULE_FIELD
                = XSystemFieldContainer.registerStringField("aggShieldRule", 155)
        val ALIAS_FIELD
                = XSystemFieldContainer.registerStringField("alias", 156)
        val FIXED_NUMBER_FIELD
                = XSystemFieldContainer.register("fixedNumber", 157, XFieldType.Int32, false, Int.MIN_VALUE)
    }
}
