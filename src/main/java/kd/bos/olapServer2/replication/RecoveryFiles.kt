/*
 * Locates the recoveryFiles folder under a redo path and works with the .backup files in it. It
 * can build a byte summary of their names and lengths, and it can select the files whose
 * name-encoded LSN is at or past a given start. Both readers call getOrCreatePath without creating
 * the folder, so a missing folder yields null or an empty list.
 */
package kd.bos.olapServer2.replication

import java.io.File

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools

object RecoveryFiles {

    // 文件夹名称
    const val name = "recoveryFiles"

    /**
     * 由.backup文件的名称和长度(按长度排序)拼接生成信息
     */
    fun getMd5Info(redoPath: String): ByteArray? {
        // listFiles returns null when the folder does not exist, and null is returned then.
        val recoveryFilesPath = getOrCreatePath(redoPath)
        val dir = File(recoveryFilesPath)
        val files = dir.listFiles { _, name ->
            name.endsWith(".backup")
        } ?: return null
        if (files.isEmpty()) {
            return null
        }
        val tmp = mutableListOf<Pair<String, Long>>()
        files.forEach {
            val fileName = it.nameWithoutExtension
            tmp.add(Pair(fileName, it.length()))

        }
        if (tmp.isEmpty()) {
            return null
        }
        // sortBy is stable, so files of equal length keep the order listFiles gave.
        tmp.sortBy {
            it.second
        }
        // Pair.toString joins the pairs with ", ". For example, a.backup at 10 bytes and b.backup
        // at 5 bytes give "(b, 5), (a, 10)".
        val tmpStr = tmp.joinToString()
        return tmpStr.toByteArray()
    }

    /**
     * Returns matching files in listFiles order, unsorted. The LSN is parsed from each name
     * without its extension, and the comparison is inclusive.
     */
    fun  getRecoveryFilesByStartLsn(redoPath: String, startLsn: Long): MutableList<File> {
        val recoveryFilesPath = getOrCreatePath(redoPath)
        val dir = File(recoveryFilesPath)
        val files = dir.listFiles { _, name ->
            name.endsWith(".backup")
        } ?: return mutableListOf()

        if (files.isEmpty()) {
            return mutableListOf()
        }

        val ret = mutableListOf<File>()
        files.forEach {
            val fileName = it.nameWithoutExtension

            val lsn = LSNUtil.getLsnByBackupFileName(fileName)

            if (lsn >= startLsn) {
                ret.add(it)
            }
        }

        return ret
    }

    /**
     * With the default autoCreate=false this only builds the path string. Only a true argument
     * makes the folder.
     */
    fun getOrCreatePath(redoPath: String, autoCreate: Boolean = false): String {
        val path = Paths.get(redoPath, name).toString()
        if (autoCreate) {
            FileTools.autoMakeDir(path)
        }
        return path
    }
}
