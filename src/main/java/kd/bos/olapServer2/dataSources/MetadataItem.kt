/*
 * Base for the entries held in a metadata command's items list. Each entry carries a name and a
 * lazily created string property bag.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.util.HashMap

import kd.bos.olapServer2.common.PropertyBag

/**
 * Jackson reads and writes a type field whose value picks the subclass. For example,
 * {"type":"member.v1"} yields a MemberMetadataItem, and by default an unlisted tag fails
 * deserialization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(MemberMetadataItem::class, name = "member.v1"),
    JsonSubTypes.Type(PartitionMetadataItem::class, name = "partition.v1"),
    JsonSubTypes.Type(AggFactorMetadataItem::class, name = "aggFactor.v1"),
    JsonSubTypes.Type(AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1"),
    JsonSubTypes.Type(AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1"),
    JsonSubTypes.Type(DefaultValidDataRuleMetadataItem::class, name = "validRule.v1"),
)
open class MetadataItem @JvmOverloads constructor(@JsonProperty("name") var name: String = "") {
    @JsonProperty("properties")
    private var propertyMap: HashMap<String, String>? = null
    /**
     * Follows the same lazy scheme as MetadataCommandInfo: when none was read, an empty map is
     * created and kept for serialization.
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy{propertyMap?.let{PropertyBag(it)}?:run{propertyMap=HashMap<String, String>();PropertyBag(propertyMap!!)}}
}
