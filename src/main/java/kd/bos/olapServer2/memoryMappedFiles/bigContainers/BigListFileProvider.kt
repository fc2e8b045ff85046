/*
 * Names the numbered files of one list under rootPath and hands out the next number. On
 * construction it checks for files 0, 1, 2 and so on, stopping at the first that is missing, so
 * files holds only a contiguous run from 0. increment adds the next entry to that list without
 * touching the disk. create opens a file as a buffer resource through the provider.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * rootPath目录下的一组文件：第0个为prefix.extension，第n个为prefix + n + .extension
 */
class BigListFileProvider private constructor(
    private val bufferProvider: IByteBufferProvider,
    private val rootPath: String,
    private val prefix: String,
    private val extension: String
) : IBigListFileProvider {

    override val files: MutableList<FileEntry> = ArrayList()

    init {
        // 已有的文件按序号连续存放
        var fileIndex = 0
        // If files 0, 1 and 3 exist, only 0 and 1 are listed, and file 3 stays unseen.
        while (true) {
            val fileEntry = createFileEntry(fileIndex)
            if (!bufferProvider.exist(getPath(fileEntry.name))) break
            files.add(fileEntry)
            fileIndex++
        }
    }

    private fun createFileEntry(fileIndex: Int): FileEntry {
        // With prefix "data" and extension "dat", file 0 is named data.dat and file 2 is named
        // data2.dat.
        val name = if (fileIndex == 0) "$prefix.$extension" else "$prefix$fileIndex.$extension"
        return FileEntry(FileIndex.create(fileIndex), name, extension)
    }

    private fun getPath(fileName: String): String = Paths.get(rootPath, fileName).toString()

    override fun create(fileName: String, isReadonly: Boolean): IByteBufferResource {
        return bufferProvider.create(getPath(fileName), isReadonly)
    }

    /**
     * Synchronized so two callers never receive the same number or add entries at the same time.
     */
    @Synchronized
    override fun increment(): FileEntry {
        // The next number is one past the last entry, or 0 when the list is empty.
        val fileIndex = files.lastOrNull()?.let { it.fileIndex.intIndex + 1 } ?: 0
        val fileEntry = createFileEntry(fileIndex)
        files.add(fileEntry)
        return fileEntry
    }

    override fun toString(): String {
        // Shows the path of file 0.
        return "BigListFileProvider : " + getPath("$prefix.$extension")
    }

    companion object {
        fun create(bufferProvider: IByteBufferProvider, rootPath: String, prefix: String, extension: String): BigListFileProvider {
            return BigListFileProvider(bufferProvider, rootPath, prefix, extension)
        }
    }
}
