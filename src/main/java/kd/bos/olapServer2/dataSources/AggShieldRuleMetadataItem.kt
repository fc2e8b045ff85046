/*
 * Base type for aggregation shield rules, deserialized polymorphically: the JSON "type" property
 * picks the blacklist or data-partition subclass by the names listed below, and each subclass
 * turns itself into an AggShieldRuleBuilder for a cube.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder

@Suppress("PropertyName")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1"),
        JsonSubTypes.Type(AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1")
)
abstract class AggShieldRuleMetadataItem(
    name: String
) : MetadataItem(name) {

    internal abstract fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder

}
