/*
 * Before a partition repair, passes each dimension name in the event's partition builder to
 * StringValidator.validate, in list order; an empty list validates nothing.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.RepairPartitionEvent
import kd.bos.olapServer2.tools.StringValidator

/** 修复分区时校验分区维度名称  */
internal class CommonCubeMetadataStorageBindRepairPartitionClosure(private val event: RepairPartitionEvent) : Function0<Unit> {
    override fun invoke() {
        val repairDimPartitionBuilder = event.dimPartitionBuilder
        for (dimension in repairDimPartitionBuilder.dimensions) {
            StringValidator.validate(dimension)
        }
    }
}
