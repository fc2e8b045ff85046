/*
 * Runs OLAP recovery from a backup directory, but only on a node whose current replication role is
 * ReplicationNone; any other role throws a not-supported exception.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

internal class OlapRecoveryCommandExecutor(
        private val replicationWorkspace: ReplicationWorkspace,
        private val backupFileDirPath: String
) {
    fun run() {
        if (replicationWorkspace.currentNode.value !is ReplicationNone) {
            throw Res.getNotSupportedException("olap recovery error,not support recoveryOlap")
        }
        val olapRecovery = OlapRecovery(replicationWorkspace, backupFileDirPath)
        olapRecovery.recovery()
    }
}
