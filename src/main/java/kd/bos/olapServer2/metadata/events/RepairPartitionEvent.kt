/*
 * Describes repairing a dimension partition, built on MetadataEvent's phased actions.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder

class RepairPartitionEvent(
    val dimPartitionBuilder: DimensionPartitionBuilder
) : MetadataEvent()
