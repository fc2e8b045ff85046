/*
 * Links a data port's resource pool to metadata events: bind only registers the pool's adjustment
 * actions on an event, while invokeEvent first registers the shared CommonCubeMetadataStorage
 * actions, then this pool's, and then fires the event.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.MetadataEvent

/**
 * 一个数据港(分区或不分区的cube)的元数据事件绑定：元数据变更时按事件调整该数据港的数据文件。
 * @param resourcePool 数据港的资源池
 * @param path 数据港的目录
 */
class CubeMetadataStorage(private val resourcePool: CubeResourcePool, val path: String) {
    /**
     * 把数据港的数据调整动作绑定到事件上（事件触发时执行）
     */
    fun bind(event: MetadataEvent) {
        resourcePool.bind(event)
    }

    /**
     * 绑定通用校验和数据港的调整动作后执行事件
     */
    fun invokeEvent(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        bind(event)
        event.invoke()
    }
}
