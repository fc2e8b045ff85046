/*
 * Decodes one backup entry into a temp file rather than the cube directory, and derives dimension
 * and partition names from its relative path. filePath creates the temp file on first access and
 * returns the same file after that; close deletes it.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.Paths

class KeyFileRecovery(inputStream: DataInputStream,
                      fileVersion: Int
                        ) : BaseRecovery(inputStream, fileVersion), Closeable {

    private var tempFile: File? = null
    val filePath: File get() {
        return tempFile?: File.createTempFile(File(relativePath).name,"").let {
            tempFile = it
            it
        }
    }

    fun writeToTemp(decoder: Decoder) {
        writeToFile(decoder, filePath)
    }

    val dimensionName: String get() {
        val length = relativePath.length
        // Drops the last five chars, so a 12-char path keeps its first 7.
        return relativePath.substring(0, length- 5)
    }


    override fun close() {
        tempFile?.delete()
    }

    val partitionName: String get() {
        // Uses the platform's parent path first. If there is none, it takes the text before the
        // first backslash, so "p1\\Dim" gives "p1"; otherwise it returns "".
        return Paths.get(relativePath).parent?.toString() ?:
        if(relativePath.contains(windowFileSplit)) {
            relativePath.split(windowFileSplit)[0]
        } else {
            ""
        }
    }

    companion object {
        private val windowFileSplit = '\\'
    }
}
