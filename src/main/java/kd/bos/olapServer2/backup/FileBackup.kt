/*
 * Prepares one source file for a backup archive and writes it out as an LZMA-compressed entry.
 * init records the file length and, when copyToTempFolder is set, makes a temp copy: metadata is
 * copied at once, and other types are queued on parallelTasks. writeManifest then writes the type
 * byte, the length, the path byte count and the UTF-8 path. writeContent compresses the temp copy,
 * or the source if there is none, and close deletes the temp copy; init must run before
 * writeManifest.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.common.safeOutputStream

open class FileBackup(
    private val sourcePath: String,
    private val fileType: BackupFileType,
    private val relativePath: String,
    private val copyToTempFolder: Boolean = true,
) : IBackupItem {
    /**
     * -1 means init has not run yet, and the require in writeManifest rejects it.
     */
    private var contentLength: Long = -1

    // 如果copyToTempFolder为false，则忽略tempFile
    private var tempFile: File? = null

    /**
     * Builds sourcePath as rootPath/cubeName/relativePath, keeping the default temp copy.
     */
    constructor(cubeName: String, rootPath: String, relativePath: String, fileType: BackupFileType)
            : this(Paths.get(rootPath, cubeName, relativePath).toString(), fileType, relativePath)

    /**
     * This is a byte count, not a char count: "数据" has 2 chars but 6 UTF-8 bytes, matching the
     * bytes writeManifest writes next.
     */
    private val pathLength: Int
        get() {
            val pathUTF8 = relativePath.toByteArray(Charsets.UTF_8)
            return pathUTF8.size
        }

    val tempFilePath: String?
        get() = tempFile?.absolutePath

    override val fileCount: Int
        get() = 1

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val sourceFile = fileSafeConstructor(sourcePath)
        // The length is taken when init runs, before any copy is made.
        contentLength = sourceFile.length()
        if (copyToTempFolder) {
            val tmpFile = File.createTempFile("backupFile", ".tmp")
            tempFile = tmpFile
            // Other types are copied only when the caller runs the queued tasks, which must finish
            // before writeContent reads tempFile.
            if (fileType == BackupFileType.MetaData) {
                directCopy(sourceFile, tmpFile)
            } else {
                parallelTasks.add { directCopy(sourceFile, tmpFile) }
            }
        }
    }

    override fun writeManifest(stream: DataOutputStream) {
        stream.writeByte(fileType.value)
        require(contentLength >= 0)
        stream.writeLong(contentLength)
        stream.writeInt(pathLength)
        stream.write(relativePath.toByteArray(Charsets.UTF_8))
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        // Falls back to reading the source directly when no temp copy was made.
        val fileStream = BufferedInputStream((tempFile ?: fileSafeConstructor(sourcePath)).safeInputStream())
        fileStream.use {
            // Passing -1 for both sizes makes the encoder read until end of stream; no progress
            // callback is given.
            encoder.Code(fileStream, stream, -1, -1, null)
        }
    }

    override fun close() {
        tempFile?.delete()
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, and both streams are closed even if a read
     * or write throws.
     */
    private fun directCopy(sourceFile: File, targetFile: File) {
        val fos = targetFile.safeOutputStream()
        val inputStream = sourceFile.safeInputStream()
        try {
            val buffer = ByteArray(4096)
            var size = inputStream.read(buffer)
            while (size >= 0) {
                fos.write(buffer, 0, size)
                size = inputStream.read(buffer)
            }
        } finally {
            inputStream.close()
            fos.close()
        }
    }


}
