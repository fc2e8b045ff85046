/*
 * Holds shared backup constants: the versioned header strings, a count of numbered file sequences,
 * and a partition key lookup for workspaces.
 */
package kd.bos.olapServer2.backup

import java.nio.file.Files

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

object BackupConstant {
    /**
     * The header prefix is 22 characters, so each versioned header with a one-digit version is 23
     * bytes.
     */
    const val fileHeaderLen = 23
    const val backupFileHeader = "Kingdee Shrek backup v"
    const val backupFileHeader_v1 = backupFileHeader + 1
    val backupFileHeader_v2 = backupFileHeader + 2
    val backupFileHeader_v3 = backupFileHeader + 3
    val backupFileHeader_v4 = backupFileHeader + 4
    val backupFileHeader_v5 = backupFileHeader + 5

    /**
     * Counts consecutive files named prefix.ext, prefix1.ext, prefix2.ext and so on. With a.dat,
     * a1.dat and a3.dat present it returns 2, and it returns 0 when the unnumbered file is
     * missing.
     */
    fun getFileCount(path: String, prefix: String, extension: String): Int {
        var fileCount = 0
        var file = Paths.get(path, "$prefix.$extension")
        if (!Files.exists(file)) return fileCount
        fileCount += 1

        while (true) {
            file = Paths.get(path, "$prefix$fileCount.$extension")
            if (!Files.exists(file)) return fileCount
            fileCount += 1
        }
    }

    fun AbstractCubeWorkspace.getPartitionKey(): String {
        return if (this is PartitionCubeWorkspace) partitionItem.key else ""
    }
}
