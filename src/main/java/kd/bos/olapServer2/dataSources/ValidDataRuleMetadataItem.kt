/*
 * Base type for valid-data rule metadata. Jackson picks the subclass from the "type" property, and
 * "validRule.v1" maps to DefaultValidDataRuleMetadataItem.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * 有效数据规则的元数据项
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(DefaultValidDataRuleMetadataItem::class, name = "validRule.v1")
)
abstract class ValidDataRuleMetadataItem(
    name: String
) : MetadataItem(name)
