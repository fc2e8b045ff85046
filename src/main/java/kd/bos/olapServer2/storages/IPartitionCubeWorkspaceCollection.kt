package kd.bos.olapServer2.storages

/**
 * cube数据港集合（每个cube有多个数据港，称为分区）
 */
interface IPartitionCubeWorkspaceCollection<out T : AbstractCubeWorkspace> : Iterable<T> {
    /**
     * 获取或创建数据港
     * @param partitionPosition 分区位置
     */
    fun getOrCreate(partitionPosition: Int) : T

    /**
     * 获取或创建数据港
     * @param partitionKey 分区键
     */
    fun getOrCreate(partitionKey: String) : T

    /**
     * 最大分区数量
     */
    val maxPartitionSize: Int
}
