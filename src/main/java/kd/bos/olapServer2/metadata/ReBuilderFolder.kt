/*
 * Manages a scratch folder for rebuilding a cube and swaps its contents into the cube's folder.
 * Call createTempPath first to set tempPath. moveFiles then moves the cube folder's contents to a
 * sibling named with a "##" prefix, leaving log and old metadata files behind, and moves the
 * scratch folder's contents into the cube folder. Finally it points tempPath at that backup. close
 * deletes whatever tempPath names: the backup after a swap, the scratch folder before one, and
 * nothing if createTempPath was never called.
 */
package kd.bos.olapServer2.metadata

import java.io.Closeable

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools

import kotlin.io.deleteRecursively

class ReBuilderFolder(private val rootPath: String, private val sourceCubeName: String) : Closeable {
    var tempPath: String = ""
        private set

    fun createTempPath(): String {
        tempPath = FileTools.getTempPath(rootPath)
        return tempPath
    }

    fun moveFiles() {
        val source = Paths.get(rootPath, sourceCubeName).toFile()
        val backup = Paths.get(rootPath, "##$sourceCubeName").toFile()

        // transaction and old metadata files stay in the cube folder
        val doNotMoveFile = mutableSetOf("transaction.log")
        // Only plain files that pass one of the three name checks are added to the keep set, so
        // directories are always moved to the backup.
        source.listFiles()?.forEach {
            val name = it.name
            if (it.isFile) {
                if (isTransactionFile(name) || isOldTransactionFile(name) || isOldCubeJson(name)) {
                    doNotMoveFile.add(name)
                }
            }
        }
        FileTools.moveDir(source, backup, doNotMoveFile, true)

        val source2 = fileSafeConstructor(tempPath)
        FileTools.moveDir(source2, source, emptySet(), true)

        // Repointing tempPath here makes close delete the old cube contents instead of the freshly
        // moved ones.
        tempPath = backup.toString()
    }

    private fun isOldCubeJson(name: String): Boolean {
        return name.startsWith("cube.json.old")
    }

    private fun isOldTransactionFile(name: String): Boolean {
        return name.startsWith("transaction_") && name.endsWith(".log.zip")
    }

    private fun isTransactionFile(name: String): Boolean {
        return name.startsWith("commands")
                && (name.endsWith(".log")
                || name.endsWith(".logz"))
    }

    override fun close() {
        if (tempPath.isNotEmpty()) {
            val tempDir = fileSafeConstructor(tempPath)
            val result = tempDir.deleteRecursively()
            // require throws IllegalArgumentException if anything under the folder could not be
            // deleted.
            require(result)
        }
    }
}
