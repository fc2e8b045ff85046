package kd.bos.olapServer2.replication

/**
 * 主从架构中本节点的角色
 */
enum class ReplicationStatus {
    // 未初始化
    None,
    // 主节点
    Master,
    // 从节点
    Slave,
    // 正在切换
    Transfering,
    // 正在执行索引备份
    Backup,
    // 正在执行索引恢复
    Recover,
    // 不可用
    Unavailable
}
