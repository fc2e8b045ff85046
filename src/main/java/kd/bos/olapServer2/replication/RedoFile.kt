/*
 * Holds one open FileChannel on a redo file whose name comes from a file LSN under path, and can
 * step to the next file in sequence. The constructor opens the file containing initFileLSN and
 * precomputes the following file LSN. switchFile closes the current channel, opens that next file
 * and advances nextFileLsn again. Subclasses decide reads or writes through fileOptions and use fd
 * directly.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.OpenOption

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.Res

abstract class RedoFile(initFileLSN: Long, path: String, private vararg val fileOptions: OpenOption) : Closeable {
    companion object {
        /**
         * 16777216 bytes is 16 × 1024 × 1024, that is 16 MiB.
         */
        const val fileSize = 16777216
    }

    protected var fd: FileChannel
    protected var nextFileLsn: Long
    private val path: String

    init {
        this.path = path
        nextFileLsn = LSNUtil.nextFileLSN(initFileLSN)
        val fileLSN = LSNUtil.fileLSN(initFileLSN)
        val filepath = Paths.get(path, LSNUtil.getFileName(fileLSN))

        // Only the parent folder must exist. Whether a missing file is created depends on
        // fileOptions.
        if (!filepath.parent.toFile().exists()) {
            throw Res.getRuntimeException(Res.RedoFileException_1, filepath.toString())
        }

        fd = FileChannel.open(filepath, *this.fileOptions)
    }

    protected fun switchFile() {
        fd.close()

        // The old channel is already closed when a zero next LSN fails, so fd is left closed.
        if(nextFileLsn == 0L) {
            throw Res.getRuntimeException(Res.RedoFileException_2)
        }
        val nextFilepath = Paths.get(path, LSNUtil.getFileName(nextFileLsn))
        fd = FileChannel.open(nextFilepath, *fileOptions)
        nextFileLsn = LSNUtil.nextFileLSN(nextFileLsn)
    }

    @Throws(IOException::class)
    fun size(): Long {
        return fd.size()
    }

    override fun close() {
        fd.close()
    }
}
