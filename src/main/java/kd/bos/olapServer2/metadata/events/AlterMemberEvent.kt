/*
 * Describes an alteration of members within one dimension and inherits MetadataEvent's phased
 * actions.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.AggFactorMetadataItem
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class AlterMemberEvent(
    val dimBuilder:DimensionBuilder,
    val alterMembers: List<Triple<MemberBuilder,ImmutablePropertyBag,MutableList<AggFactorMetadataItem>?>>) : MetadataEvent()
