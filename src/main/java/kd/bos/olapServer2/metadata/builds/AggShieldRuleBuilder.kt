/*
 * Base of the aggregation shield rule builders, which come in two kinds: black list and data
 * partition. A type string stored in the XObject picks the concrete class, and Jackson's type
 * property uses the same names. The companion maps both ways between that string and the builder
 * class, and turns built AggShieldRule objects back into builders. Subclasses call select(this) in
 * their constructors to write their tag.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.BlackList
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.GroupAndMultiRule
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res

@JsonTypeInfo( use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type")
@JsonSubTypes(
    value = [
        JsonSubTypes.Type(value = AggShieldRuleBlackListBuilder::class, name = "blackList.v1"),
        JsonSubTypes.Type(value = AggShieldRuleDataPartitionBuilder::class, name = "dataPartition.v1")
    ]
)
abstract class AggShieldRuleBuilder(x: XObject) : IXObjectView, INamedBuilder {

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 350)
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 351)

        /**
         * Private, so the tag is only read and written through the select functions.
         */
        private var XObject.type: String
            get() = getValue(TYPE_FIELD) as String
            set(value) { setValue(TYPE_FIELD, value) }

        /**
         * This is the reading direction: an XObject with an unknown tag throws, with the current
         * version in the message.
         */
        fun select(xObj: XObject): AggShieldRuleBuilder {
            return when (xObj.type) {
                "blackList.v1" -> AggShieldRuleBlackListBuilder(xObj)
                "dataPartition.v1" -> AggShieldRuleDataPartitionBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
            }
        }

        /**
         * This is the writing direction: it stamps the builder's own tag into its XObject and
         * returns that XObject.
         */
        fun select(builder: AggShieldRuleBuilder): XObject {
            when (builder) {
                is AggShieldRuleBlackListBuilder -> builder.x.type = "blackList.v1"
                is AggShieldRuleDataPartitionBuilder -> builder.x.type = "dataPartition.v1"
                else -> throw NotSupportedException()
            }
            return builder.x
        }

        fun from(source: AggShieldRule): AggShieldRuleBuilder? {
            return when (source) {
                is BlackList -> AggShieldRuleBlackListBuilder(source)
                is GroupAndMultiRule -> AggShieldRuleDataPartitionBuilder(source)
                else -> if (source.xId >= 0) throw NotSupportedException() else null
            }
        }
    }

    /**
     * Kept out of JSON; the stored values are reached through typed properties such as name.
     */
    @JsonIgnore
    override val x: XObject = x

    /**
     * Read and written directly on the XObject, so the name is held only in NAME_FIELD.
     */
    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) { x.setValue(NAME_FIELD, value) }

    /**
     * Each subclass turns its stored data into an AggShieldRule using the given dimensions.
     */
    abstract fun build(dimensions: DimensionCollection) : AggShieldRule
}
