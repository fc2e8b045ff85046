/*
 * Writes backups of OLAP data under the node's backup path, where BackupUtil records give each new
 * backup its begin point from the last record's end. A total backup has the workspace write itself
 * into a new directory, then saves an lsn.control file and a record whose begin and end both equal
 * the backup point. An increment backup copies the redo files covering the range, along with the
 * recovery files, and records the range. A hot total backup rebuilds the last total backup plus
 * redo in a temp directory, recovers it into a throwaway workspace and saves that as a new total.
 * On failure, each path deletes the backup directory it created and rethrows.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.nio.file.Files

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * Takes the backup path and the redo path from conf._node on every call.
 */
class OlapBackup(private val conf: ReplicationConf) {

    fun totalBackup(olapWorkspace: OlapWorkspace, backupPoint: Long) {
        var totalBackupDir: File? = null
        BackupUtil(conf._node.backupPath, false).use { backupUtil ->
            val lastPoint = backupUtil.getLastTotalBackup()
            // With no earlier total backup the begin point is 0, so the first backup covers
            // everything from the start.
            val beginPoint = lastPoint?.end ?: 0L
            // Fails with IllegalArgumentException for a negative point or a point before the last
            // total backup's end.
            require(backupPoint >= 0L && beginPoint <= backupPoint)

            // Equal points mean there is nothing new, so no directory or record is created.
            if (beginPoint == backupPoint)
                return

            try {
                backupUtil.getBackupDir(BackupType.Total).also {
                    totalBackupDir = it
                    FileTools.autoMakeDir(it.path)
                    olapWorkspace.backupOlap(it.path)
                    //写控制文件&备份记录
                    val controlFile = Paths.get(it.path, "lsn.control").toString()
                    ControlConfig(backupPoint, backupPoint).save(controlFile)
                    backupUtil.writeBackupRecord(it.name, backupPoint, backupPoint)
                }
            } catch (ex: Exception) {
                // totalBackupDir is set only after getBackupDir returns, so a failure before that
                // has nothing to delete.
                totalBackupDir?.let { FileTools.deleteDir(it) }
                throw ex
            }
        }
    }

    fun incrementBackup(backupPoint: Long) {
        BackupUtil(conf._node.backupPath, false).use { backupUtil ->
            val lastPoint = backupUtil.getLastPoint()
            val beginPoint = lastPoint?.end ?: 0L
            require(backupPoint >= 0L && beginPoint <= backupPoint)
            //beginPoint 与 backupPoint相等,直接返回
            if (beginPoint == backupPoint)
                return
            val redoPath = conf._node.redoPath
            buildIncrementFiles(backupUtil, beginPoint, backupPoint, redoPath)
        }

    }

    fun hotTotalBackup(databasePath: String, backupPoint: Long) {
        val backupPath = conf._node.backupPath
        BackupUtil(backupPath, false).use { backupUtil ->
            var hotTotalBackupDir: File? = null
            var tempDir: File? = null
            try {
                val lastPoint = backupUtil.getLastTotalBackup()
                val beginPoint = lastPoint?.end ?: 0L
                require(backupPoint >= 0L && backupPoint >= beginPoint)
                //beginPoint 与 backupPoint相等,直接返回
                if (beginPoint == backupPoint)
                    return
                // The outer finally deletes this temp directory whether the backup succeeds or
                // fails.
                tempDir = File(FileTools.getTempPath(databasePath))
                // A hot backup needs an earlier total as its base; for example, with no total
                // backup and backupPoint 5, this throws, while backupPoint 0 already returned
                // above.
                if (lastPoint == null) {
                    throw RuntimeException("hot totalBackup error,not find totalBackup dir.")
                }

                // Builds, under tempDir, a backup tree made of a copy of the last total plus an
                // increment up to backupPoint.
                buildHotBackup(tempDir, backupPath, lastPoint, beginPoint, backupPoint)

                val tempDirDatabasePath = Paths.get(tempDir.path, "tmpDatabase").toString()
                FileTools.autoMakeDir(tempDirDatabasePath)
                var tmpOlapWorkspace: ReplicationWorkspace? = null
                try {
                    tmpOlapWorkspace = ReplicationWorkspace.createNoneWorkspace(tempDirDatabasePath)
                    //恢复olap数据
                    OlapRecovery(tmpOlapWorkspace, tempDir.path).recovery()
                    backupUtil.getBackupDir(BackupType.Total).also {
                        hotTotalBackupDir = it
                        FileTools.autoMakeDir(it.path)
                        tmpOlapWorkspace!!.olapWorkspace.backupOlap(it.path)
                        //写控制文件&备份记录
                        val controlFile = Paths.get(it.path, "lsn.control").toString()
                        ControlConfig(backupPoint, backupPoint).save(controlFile)
                        backupUtil.writeBackupRecord(it.name, backupPoint, backupPoint)
                    }
                } finally {
                    // Closes the replication workspace and then its OLAP workspace, even when
                    // recovery or the backup fails.
                    tmpOlapWorkspace?.close()
                    tmpOlapWorkspace?.olapWorkspace?.close()
                }

            } catch (ex: Exception) {
                hotTotalBackupDir?.let { FileTools.deleteDir(it) }
                throw ex
            } finally {
                tempDir?.let { FileTools.deleteDir(it) }
            }
        }
    }

    /**
     * Throws if the last total backup directory is missing or empty, because listFiles returns
     * null or an empty array.
     */
    private fun buildHotBackup(tempDir: File, backupPath: String, lastPoint: BackupRecord, beginPoint: Long, backupPoint: Long) {
        val lastTotalBackup = Paths.get(backupPath, lastPoint.name).toString()
        val files = File(lastTotalBackup).listFiles()
        if (files == null || files.isEmpty()) {
            throw IllegalArgumentException("error,total backup directory files is empty.")
        }
        val targetTotalBackupPath = Paths.get(tempDir.path, lastPoint.name).toString()
        FileTools.autoMakeDir(targetTotalBackupPath)
        // A second BackupUtil rooted at tempDir keeps the temp tree's records apart from the real
        // backup records.
        BackupUtil(tempDir.toString(), false).use {
            for (file in files!!) {
                val sourceFile = Paths.get(lastTotalBackup, file.name)
                val targetFile = Paths.get(targetTotalBackupPath, file.name)
                Files.copy(sourceFile, targetFile) //先复制全备文件
            }
            //写备份记录
            it.writeBackupRecord(lastPoint.name, beginPoint, beginPoint)
            //复制recovery文件到backup目录
            it.copyRecoveryFilesToBackup(conf._node.redoPath, beginPoint, backupPoint)
            //复制redo文件到backup
            buildIncrementFiles(it, beginPoint, backupPoint, conf._node.redoPath)
        }
    }

    private fun buildIncrementFiles(backupUtil: BackupUtil, beginPoint: Long, backupPoint: Long, redoPath: String) {
        var incrementBackupDir: File? = null;
        try {
            backupUtil.getBackupDir(BackupType.Increment).also {
                incrementBackupDir = it
                FileTools.autoMakeDir(it.path)

                // Both ends are inclusive, so the redo file holding beginPoint and the one holding
                // backupPoint are both copied.
                val beginFile = LSNUtil.fileLSN(beginPoint)
                val endFile = LSNUtil.fileLSN(backupPoint)
                var cur = beginFile
                while (cur <= endFile) {
                    val curName = LSNUtil.getFileName(cur)
                    val source = Paths.get(redoPath, curName)
                    // A missing redo file aborts the backup, and the catch below removes the
                    // partly filled directory.
                    if (!source.toFile().exists()) {
                        throw Res.getRuntimeException(Res.ReplicationSlaveException_1, curName)
                    }
                    val target = Paths.get(it.path, curName)
                    Files.copy(source, target)
                    cur = LSNUtil.nextFileLSN(cur)
                }
                //复制recovery文件到backup里面
                backupUtil.copyRecoveryFilesToBackup(redoPath, beginPoint, backupPoint)
                //写回档记录
                backupUtil.writeBackupRecord(it.name, beginPoint, backupPoint)
            }
        } catch (ex: Exception) {
            incrementBackupDir?.let { FileTools.deleteDir(it) }
            throw  ex
        }
    }
}
