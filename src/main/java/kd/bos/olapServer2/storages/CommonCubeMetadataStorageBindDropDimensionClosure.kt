/*
 * Flags a dimension drop for rebuild when data exists and the dimension is a partition dimension
 * or holds more than its default member.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.DropDimensionEvent

/** 删除维度验证事件,判断是否需要删除后重做  */
internal class CommonCubeMetadataStorageBindDropDimensionClosure (private val event: DropDimensionEvent) : Function0<Unit> {
    override fun invoke() {
        if (!event.isEmptyData && (event.isPartitionDimension || !event.onlyDefaultMember)) // 分区字段
            event.isRebuild = true
    }
}
