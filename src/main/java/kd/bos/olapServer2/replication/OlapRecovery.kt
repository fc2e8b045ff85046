/*
 * Restores an OLAP workspace from a backup directory. It reads the last backup point and restores
 * the last full backup. If that point is incremental, it then replays redo files from the full
 * backup's LSN up to the point's end LSN. Finally it writes lsn.control with the completed LSN.
 * The replay runs on a ReplayCoordinator, which this code polls until the slave context reaches
 * the end LSN.
 */
package kd.bos.olapServer2.replication

import java.io.File

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

internal class OlapRecovery(
        private val replicationWorkspace: ReplicationWorkspace,
        private val backupPath:String) {
    fun recovery() {
        var backupUtil: BackupUtil? = null
        val workspace = replicationWorkspace.olapWorkspace
        try {
            backupUtil = BackupUtil(backupPath, true)
            // Without any backup point there is nothing to restore from, so recovery stops here.
            val backupRecord = backupUtil.getLastPoint() ?: throw RuntimeException("recovery error,not found total record")
            // Equal start and end marks a full backup; for example, start 500 and end 500 is a
            // full backup at LSN 500 that needs no replay.
            if (backupRecord.start == backupRecord.end) {
                // 如果最后是完全备份，则直接读取完全备份恢复
                val lsn = backupRecord.end
                require(lsn > 0L)
                workspace.totalRecovery(Paths.get(backupPath, backupRecord.name).toString())
                // Start and end are both set to the same LSN, so a later replayRedo driven by this
                // control file returns at once.
                saveControlFile(workspace.rootPath, lsn)
            } else {
                val replayEnd = backupRecord.end
                require(replayEnd > 0L)
                // 先做完全恢复，再做增量恢复（创建临时目录）
                val totalRecord = backupUtil.getLastTotalBackup() ?: throw RuntimeException("recovery error,not found total record")
                workspace.totalRecovery(Paths.get(backupPath, totalRecord.name).toString())
                require(totalRecord.start == totalRecord.end)
                val replayStart = totalRecord.start
                incrementRecovery(backupUtil, replayStart, replayEnd)
                saveControlFile(workspace.rootPath, replayEnd)
            }
        }
        finally {
            // The backup utility is closed even when restore or replay throws.
            backupUtil?.close()
        }
    }

    private fun saveControlFile(path: String, completeLsn: Long){
        val lsnFilePath = Paths.get(path, "lsn.control").toString()
        ControlConfig(completeLsn, completeLsn).save(lsnFilePath)
    }

    private fun incrementRecovery(backupUtil: BackupUtil, replayStart: Long, replayEnd: Long) {
        // Rejects an empty or reversed range and a non-positive end before any files are copied.
        if (replayEnd <= replayStart || replayEnd <= 0) {
            val errorMsg = "increment recovery error,lsn illegal: startLsn[$replayStart],endLsn[$replayEnd]"
            throw RuntimeException(errorMsg)
        }
        //先将备份目录下的LSN文件取出来，然后回放，然后回放完毕后保留这些文件，回放主备的后续增量LSN
        val tmpRedoDir = File(FileTools.getTempPath(replicationWorkspace.olapWorkspace.rootPath))
        try {
            val redoPath = tmpRedoDir.path
            // 拷贝增量文件
            backupUtil.copyRedo(replayStart, replayEnd, redoPath)
            // 拷贝增量元数据（备份集中的元数据文件指的是恢复之后在增量恢复过程中会发生变化的元数据文件）
            backupUtil.copyRecoveryFilesFromBackup(replayStart, replayEnd, redoPath)
            incrementRecovery(redoPath, replayStart, replayEnd)
        } finally {
            FileTools.deleteDir(tmpRedoDir)
        }
    }

    /**
     * This overload takes an already prepared redo directory, so it can be called without a
     * BackupUtil; equal or reversed LSNs throw.
     */
    fun incrementRecovery(redoPath: String, replayStart: Long, replayEnd: Long) {
        if (replayStart >= replayEnd) {
            val message = "increment recover error,replayStart[$replayStart] more than or equal replayEnd[$replayEnd]"
            throw RuntimeException(message)
        }
        val replayControl = ControlConfig(replayStart, replayEnd)
        replayRedo(replicationWorkspace, replayControl, redoPath, true)
    }

    companion object {
        fun replayRedo(
                workspace: ReplicationWorkspace,
                controlConfig: ControlConfig,
                redoPath: String, isIncrement: Boolean = false) {
            // The context's nextReadPage moves forward as the coordinator replays and is polled
            // below to detect completion.
            val slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
            // Equal LSNs mean the workspace is already at the target, so no coordinator is
            // started.
            if (controlConfig.recoveryStartLSN == controlConfig.recoveryEndLSN) {
                // 说明不需要增量恢复，直接返回
                return
            }
            val replayCoordinator = ReplayCoordinator(workspace.olapWorkspace,
                    slaveContext= slaveContext,
                    logPath= redoPath,
                    logger = workspace.logger,
                    isIncremntal = isIncrement)
            replayCoordinator.start()

            // Polls every 10 ms. A coordinator error is rethrown as a runtime exception, and the
            // loop ends only when nextReadPage exactly equals the end LSN.
            while (true) {
                if (replayCoordinator.isError) {
                    throw Res.getRuntimeException(Res.ReplicationManagerException_1)
                }
                if (slaveContext.nextReadPage == controlConfig.recoveryEndLSN) {
                    replayCoordinator.close()
                    break
                }
                Thread.sleep(10)
            }
        }
    }
}
