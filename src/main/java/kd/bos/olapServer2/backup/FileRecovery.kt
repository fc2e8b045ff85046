/*
 * Restores one backup entry under a cube directory. It splits the relative path read by
 * BaseRecovery into components and creates missing directories one level at a time. It then
 * decodes the content into the final file. Every directory and the file are checked against the
 * normalized cubePath first, so a path that escapes it fails with IllegalArgumentException.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.Paths

// Cube 或 Partition级别的文件恢复任务
class FileRecovery(inputStream: DataInputStream, private val cubePath: String, fileVersion: Int)
    : BaseRecovery(inputStream, fileVersion), IRecoveryItem {


    override fun recovery(decoder: Decoder) {
        val nodes = splitPath(relativePath)
        var current = Paths.get(cubePath)
        val baseDir = current.toFile().absoluteFile.normalize()
        // All components but the last are directories, and mkdir makes one level at a time because
        // each parent was handled in an earlier pass.
        for (i in 0 until nodes.size - 1) {
            current = Paths.get(current.toString(), nodes[i])
            val dir = current.toFile()
            requireInside(baseDir, dir)
            if (!dir.exists()) {
                dir.mkdir()
            }
        }
        val file = Paths.get(current.toString(), nodes[nodes.size - 1]).toFile()
        requireInside(baseDir, file)
        writeToFile(decoder, file)
    }

    private fun requireInside(baseDir: File, target: File) {
        val normalized = target.absoluteFile.normalize()
        // Kotlin's File.startsWith compares whole components, so /a/bc is not inside /a/b. The
        // cube root itself is also rejected.
        require(normalized != baseDir && normalized.startsWith(baseDir)) {
            "invalid backup entry path: $relativePath"
        }
    }

    /**
     * Splits on '/' or '\\', for example "p1/sub\\f.dat" gives ["p1", "sub", "f.dat"].
     */
    private fun splitPath(path: String): Array<String> {
        val nodes = mutableListOf<String>()
        var start = 0
        for (index in path.indices) {
            val c = path[index]
            if ((c == '/' || c == '\\') && index > start) {
                nodes.add(path.substring(start, index))
                start = index + 1
            }
        }
        if (path.length > start) {
            nodes.add(path.substring(start, path.length))
        }
        return nodes.toTypedArray()
    }

}
