/*
 * Rebuilds one cube as it stood at a given time inside a temporary workspace, then writes a backup
 * of that copy to the supplied stream. backup() first restores the last full backup taken before
 * the time. prepareRedo then copies the redo and recovery files covering the gap into a private
 * temp redo folder, taking them from the live redo directory or the backup directory depending on
 * which backups bracket the time. ReplayCubeCommitted replays those files up to the time, and the
 * result is serialized under a read lock. close() deletes the whole temp directory, so it belongs
 * after backup().
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.HashSet

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.backup.CubeBackup
import kd.bos.olapServer2.backup.CubeRecovery
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.readByteArray
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

class TimeCubeBackup(olapWorkspace: OlapWorkspace, private val backupPath: String, private val redoPath: String,
                     private val cubeName: String, private val time: Long, private val ignoreTidSet: HashSet<Long>,
                     private val outputStream: OutputStream) : Closeable {

    /**
     * The live workspace's entry supplies the id and name used when restoring and replaying the
     * temporary copy.
     */
    private val cubeEntry = olapWorkspace.metadata.cubes.get(cubeName)
    private val tmpDir = FileTools.getTempPath(olapWorkspace.rootPath)
    private val tmpRedoDirPath: String

    init {
        val path = Paths.get(tmpDir, "tmpRedo")
        FileTools.autoMakeDir(path.toString())
        // Every redo and recovery file gathered for replay is copied here.
        tmpRedoDirPath = path.toString()
    }

    fun backup() {
        //在临时目录恢复时间点的Cube
        val tmpOlapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(tmpDir), tmpDir)
        tmpOlapWorkspace.use {
            BackupUtil(backupPath, true).use { backupUtil ->
                //Cube全量恢复
                val totalBackup = backupUtil.getLastTotalBackupBefore(time)
                // -1 marks that no full backup exists before the time.
                var replayStartLsn = totalBackup?.start ?: -1L
                var cubeBackupFile = totalBackup?.let { File(backupPath, Paths.get(it.name, "$cubeName.backup").toString()) }

                // When there is no earlier full backup, or the cube file is missing from it, the
                // cube is rebuilt from redo alone, starting at LSN 0.
                if (cubeBackupFile != null && cubeBackupFile.exists()) {
                    // The header is checked before restoring, so a version conflict with
                    // ignoreTidSet fails before any data is written.
                    validateBackupFileTransactionVersion(cubeBackupFile)
                    DataInputStream(BufferedInputStream(FileInputStream(cubeBackupFile))).use {
                        CubeRecovery(
                                tmpOlapWorkspace,
                                cubeName,
                                tmpOlapWorkspace.rootPath,
                                it,
                                cubeEntry.id).recovery()
                    }
                }
                //补齐redo
                replayStartLsn = if (replayStartLsn != -1L) replayStartLsn else 0

                //获取重放结束lsn
                val replayEndLsn = prepareRedo(backupUtil, replayStartLsn)
                // Replay runs only when redo extends past the start; for example, start 500 and
                // end 500 leave nothing to apply.
                if (replayEndLsn > replayStartLsn) {
                    ReplayCubeCommitted(
                            tmpOlapWorkspace,
                            SlaveLSNContext(replayStartLsn, replayEndLsn),
                            tmpRedoDirPath, cubeEntry.id, cubeEntry.name, time, ignoreTidSet).replay()
                }

                // A cube still absent after restore and replay did not exist at the requested
                // time.
                val cube = tmpOlapWorkspace.tryGet(cubeName)
                if (cube == null) {
                    throw Res.getRuntimeException(Res.ReplayCubeException_1, TimeUtil.toDateString(time), cubeName)
                }
                //读锁保证没有写请求
                tmpOlapWorkspace.let {
                    it.enterRead(cubeName) { cube, lock ->
                        CubeBackup(cube, outputStream, lock, it.rootPath).backup()
                    }
                }
            }
        }
    }

    /**
     * Returns the end LSN for replay, choosing one of four cases: isPreTotal means a full backup
     * precedes the time (start above 0), and isAfterTotal means the first record after the time
     * has start equal to end, which the code treats as a full backup.
     */
    private fun prepareRedo(backupUtil: BackupUtil, replayStartLsn: Long): Long {
        //时间点之前是否有全量备份
        var isPreTotal = replayStartLsn > 0
        var replayEndLsn = 0L
        //时间之后最近一次备份
        val backupRecord = backupUtil.getFirstRecordAfter(time)
        // With no backup after the time, redo comes only from the live redoPath, and the end is
        // where the newest redo file ends.
        if (backupRecord == null) {
            //直接从当前路径查找redo文件
            replayEndLsn = findEndLsnAndCopyRedo(replayStartLsn)
            if (replayEndLsn > replayStartLsn) {
                BackupUtil.copyRecoveryFiles(redoPath, replayStartLsn, replayEndLsn, tmpRedoDirPath)
            }
        } else {
            val isAfterTotal = (backupRecord.start == backupRecord.end)

            // Throws IllegalArgumentException if the next backup ends at or before the start.
            require(backupRecord.end > replayStartLsn)
            replayEndLsn = backupRecord.end
            if (isPreTotal && isAfterTotal) {
                //全量备份点提交，则直接从当前获取到replayEndLsn
                val resultLsn = findEndLsnAndCopyRedo(replayStartLsn, replayEndLsn)
                require(resultLsn >= replayEndLsn)
                //再从redo路径拷贝恢复文件
                if (replayEndLsn > replayStartLsn)
                    BackupUtil.copyRecoveryFiles(redoPath, replayStartLsn, replayEndLsn, tmpRedoDirPath)
            } else if (isPreTotal && !isAfterTotal) {
                //直接从backup路径下查找,选取replayStartLsn~replayEndLsn间所有文件
                copyRedoFromBackupDir(backupUtil, replayStartLsn, replayEndLsn, tmpRedoDirPath)
            } else if (!isPreTotal && isAfterTotal) {
                //找到time之前最近的增量文件，从backup路径下查找replayStartLsn~getLastIncrementBackupBefore(time)
                val beforeTimeLsn = backupUtil.getLastIncrementBackupBefore(time)
                // Without an earlier full backup, increments before the time are copied from the
                // backup directory starting at LSN 0; live redo then covers the span from the last
                // increment's end up to replayEndLsn.
                var startLsn = 0L
                if (beforeTimeLsn != null) {
                    copyRedoFromBackupDir(backupUtil, startLsn, beforeTimeLsn.end, tmpRedoDirPath)
                    startLsn = beforeTimeLsn.end
                }
                //从当前查找replayEndLsn
                val resultLsn = findEndLsnAndCopyRedo(startLsn, replayEndLsn)
                require(resultLsn >= replayEndLsn)
                if (replayEndLsn > startLsn)
                    BackupUtil.copyRecoveryFiles(redoPath, startLsn, replayEndLsn, tmpRedoDirPath)
            } else {
                // Neither bracketing backup is a full one, so all redo between them is taken from
                // the backup directory.
                copyRedoFromBackupDir(backupUtil, replayStartLsn, replayEndLsn, tmpRedoDirPath)
            }
        }
        if (replayEndLsn == -1L) {
            throw Res.getRuntimeException(Res.TimeCubeBackupException_1, replayStartLsn)
        }
        return replayEndLsn
    }

    //从备份路径拷贝redo
    private fun copyRedoFromBackupDir(backupUtil: BackupUtil, startLsn: Long, endLsn: Long, targetPath: String) {
        // Both the redo files and the recovery files for the range come from the backup location.
        backupUtil.copyRedo(startLsn, endLsn, targetPath, true)
        BackupUtil.copyRecoveryFiles(backupPath, startLsn, endLsn, targetPath)
    }

    /**
     * Scans the top-level .redo files of redoPath in file-name string order, reading each file's
     * LSN range from its name. With no endLSN, it copies the file holding startLsn plus each file
     * starting beyond the largest start seen so far, and returns that newest start plus the file's
     * length. Example: files 0-100 (length 100) and 100-250 (length 150) with start 50 are both
     * copied, and the result is 250.
     */
    private fun findEndLsnAndCopyRedo(startLsn: Long, endLSN: Long = -1L): Long {
        var maxFileLsn = -1L
        var maxFileLength = 0L
        File(redoPath).walk()
                .maxDepth(1)
                .filter { it.isFile && it.extension == "redo" }
                .sortedBy { it.name }
                .forEach {
                    val range = LSNUtil.getLsnRangByFileName(it.nameWithoutExtension)

                    val fileStartLsn = range.first
                    val fileEndLsn = range.last

                    if (endLSN == -1L) {
                        // 从redoPath中查找 >= startLsn & latest
                        if ((fileStartLsn <= startLsn && startLsn < fileEndLsn) || fileStartLsn > maxFileLsn) {
                            copyRedoFile(it)
                            if (fileStartLsn > maxFileLsn) {
                                maxFileLsn = fileStartLsn
                                maxFileLength = it.length()
                            }
                        }
                    } else {
                        // 从redoPath中查找replayStartLSN ~ replayEndLsn
                        // range.first <= startLsn
                        if (fileStartLsn <= startLsn && startLsn < fileEndLsn) {
                            copyRedoFile(it)
                            if (fileStartLsn > maxFileLsn) {
                                maxFileLsn = fileStartLsn
                                maxFileLength = it.length()
                            }
                        }
                        // endLSN在当前range内
                        else if (fileStartLsn + 1 <= endLSN && endLSN <= fileEndLsn) {
                            copyRedoFile(it)
                            // This return exits the whole function from inside the inline forEach.
                            // Example: a file starting at 200 with length 120 that holds endLSN
                            // 300 returns 320.
                            return fileStartLsn + it.length()
                        }
                    }
                }
        //maxFileLsn为最新的文件的起始位置
        maxFileLsn += maxFileLength
        //查询到末尾没找到文件
        if (maxFileLsn == -1L) {
            throw Res.getRuntimeException(Res.TimeCubeBackupException_1, startLsn)
        }
        return maxFileLsn
    }

    private fun copyRedoFile(redoFile: File) {
        if (redoFile.exists()) {
            // A file of the same name already in the temp folder is overwritten.
            Files.copy(redoFile.toPath(),
                    Paths.get(tmpRedoDirPath, redoFile.name),
                    StandardCopyOption.REPLACE_EXISTING)
        } else {
            throw RuntimeException("timeCubeBackup failed,not found ${redoFile.name}")
        }
    }

    private fun validateBackupFileTransactionVersion(backupFile: File) {
        DataInputStream(BufferedInputStream(FileInputStream(backupFile))).use { inputStream ->
            val headerByte = ByteArray(23)
            val len = inputStream.readByteArray(headerByte)
            if (len != 23)
                throw RuntimeException(Res.CubeRecoveryException_2)
            var fileVersion = 0
            val s = headerByte.toString(Charsets.UTF_8)
            when (s) {
                BackupConstant.backupFileHeader_v1 -> fileVersion = 1
                BackupConstant.backupFileHeader_v2 -> fileVersion = 2
                BackupConstant.backupFileHeader_v3 -> fileVersion = 3
                BackupConstant.backupFileHeader_v4 -> fileVersion = 4
                BackupConstant.backupFileHeader_v5 -> fileVersion = 5
                else -> throw RuntimeException(Res.CubeRecoveryException_2)
            }
            var transactionVersion = -1L
            when (fileVersion) {
                1, 2 -> transactionVersion = -1L
                3, 4, 5 -> transactionVersion = inputStream.readLong()
            }
            // Passes only if the file has a positive transaction version and every ignored id is
            // greater than it. Version 1 and 2 files (-1) always fail, while an empty set passes
            // any positive version.
            if (transactionVersion > 0L && ignoreTidSet.none { tid -> tid <= transactionVersion })
                return
            throw Res.getIllegalArgumentException(Res.TimeCubeBackupException_2, ignoreTidSet.joinToString(","), transactionVersion)
        }
    }

    override fun close() {
        // Removes the restored workspace and the copied redo files together.
        FileTools.deleteDir(File(tmpDir))
    }
}
