/*
 * Runs a backup command on a replication workspace and sends it to the master or slave node's
 * backup method according to the node's status and the backup type. It rejects ReplicationNone
 * nodes and checks backup permission before anything else. On a master, Total runs a hot backup
 * without a status change, LockTotal switches the status from Master to Backup and holds the
 * metadata read lock, and Increment runs directly. On a slave, every type switches the status from
 * Slave to Backup and restores it in finally.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class OlapBackupCommandExecutor(private val replicationWorkspace: ReplicationWorkspace,
                                private val backupType: BackupType) {
    fun run() {
        if (replicationWorkspace.currentNode.value is ReplicationNone) {
            throw NotSupportedException("not support OlapBackup")
        }
        //校验是否当前用户有备份权限
        replicationWorkspace.verify(null, OlapActions.ActionTotalBackup)
        when (replicationWorkspace.status) {
            ReplicationStatus.Master -> masterOlapBackup()
            ReplicationStatus.Slave -> slaveOlapBackup()
            else -> throw Res.getRuntimeException(Res.ReplicationManagerException_3, replicationWorkspace.status)
        }
    }

    private fun masterOlapBackup() {
        when (backupType) {
            BackupType.Total -> {
                //热全备
                val masterNode = replicationWorkspace.currentNode.value
                require(masterNode is ReplicationMaster)
                masterNode.hotTotalBackup()
            }
            BackupType.LockTotal -> {
                //锁备份
                try {

                    // The switch fails when the status is no longer Master, for example during
                    // another backup, and the current status is reported in the exception.
                    if (!replicationWorkspace.compareAndSetStatus(ReplicationStatus.Master, ReplicationStatus.Backup)) {
                        throw Res.getRuntimeException(Res.ReplicationManagerException_3, replicationWorkspace.status)
                    }

                    // The metadata read lock is held for the whole total backup.
                    replicationWorkspace.olapWorkspace.olapMetadataLock.enterRead {
                        val masterNode = replicationWorkspace.currentNode.value
                        require(masterNode is ReplicationMaster)
                        masterNode.totalBackup()
                    }

                } finally {
                    replicationWorkspace.compareAndSetStatus(ReplicationStatus.Backup, ReplicationStatus.Master)
                }
            }
            BackupType.Increment -> {
                val masterNode = replicationWorkspace.currentNode.value
                require(masterNode is ReplicationMaster)
                masterNode.incrementBackup()
            }
            else -> {
                // The message carries the replication status, not the unsupported backup type.
                throw Res.getRuntimeException(Res.ReplicationManagerException_3, replicationWorkspace.status)
            }
        }
    }

    private fun slaveOlapBackup() {
        // If the status is not Slave, the switch fails and the method returns without a backup or
        // an error.
        if (replicationWorkspace.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Backup)) {
            try {
                val slaveNode = replicationWorkspace.currentNode.value
                require(slaveNode is ReplicationSlave)
                with(slaveNode) {
                    when (backupType) {
                        BackupType.Total, BackupType.LockTotal -> {
                            // On a slave, Total and LockTotal are handled the same way, with the
                            // lock manager's write lock held around totalBackup.
                            replicationWorkspace.olapWorkspace.lockManager.enterWrite {
                                totalBackup()
                            }
                        }
                        BackupType.Increment -> {
                            incrementBackup()
                        }
                        else -> {
                            throw Res.getRuntimeException(Res.ReplicationManagerException_3, replicationWorkspace.status)
                        }
                    }
                }

            } finally {
                replicationWorkspace.compareAndSetStatus(ReplicationStatus.Backup, ReplicationStatus.Slave)
            }
        }
    }

}
