/*
 * Does no replication: start only sets the workspace status to None; display info is empty and
 * close does nothing.
 */
package kd.bos.olapServer2.replication

/**
 * replication模式为none时，直接切换状态为None，不启动任何进程
 */
class ReplicationNone(val context: ReplicationContext) : IReplicationNode {
    override fun start() {
        this.context.workspace.switchStatus(ReplicationStatus.None)
    }

    override fun getDisplayInfo() = HashMap<String, Any>()

    override fun close() {}
}
