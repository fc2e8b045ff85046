/*
 * Represents a 7z archive of sequence log files whose file name carries its first and last
 * sequence number, and lists the log files stored inside it. The range is parsed from the name in
 * the constructor. getEntriesCore opens the archive and wraps each stored file as a
 * SeqLog7zItemEntry, which the base container then sorts and caches. create7zFile packs the given
 * log files into a temporary archive, renames it to the target name and returns an entry for the
 * new archive.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.BufferedInputStream
import java.io.File
import java.util.concurrent.CancellationException

import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeInputStream

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile

/**
 * 定义7z文件的类型
 */
@Suppress("unused", "RedundantVisibilityModifier")
public class SeqLog7zEntry(
    /**
     * 包含了序列号的文件名。例如：blist_A_1_18.7z,那么 prefix=blist_，fileSuffix=.7z
     */
    public val filename: String,
    setting: SeqLogSetting) : SeqLogContainerEntry<SeqLog7zItemEntry>(setting) {

    /**
     * 包含起始序列号
     */
    override val start: Long
    /**
     * 包含结束序列号
     */
    override val end: Long

    init {
        // The range comes from the file name alone, so these stored values replace the container's
        // getters, which would otherwise have to open the archive and load its inner entries.
        val versions = SeqLogSetting.getStartAndEnd(filename, setting.prefix.length)
        start = versions.first
        end = versions.second
    }

    override fun getEntriesCore(): Array<SeqLog7zItemEntry> {
        val result = ArrayList<SeqLog7zItemEntry>()
        // The archive is opened again on every call and closed by use. The base class caches the
        // result, so this runs once unless the cache is replaced through resetEntries.
        SevenZFile(Paths.get(setting.rootPath, filename).toFile()).use {
            for (elem in it.entries) {
                result.add(SeqLog7zItemEntry(this, elem, setting))
            }
        }
        return result.toTypedArray()
    }

    override fun toString(): String {
        return "[$start,$end]$filename"
    }

    public companion object {
        public fun create7zFile(source: Array<SeqLogFileEntry>, target: String, setting: SeqLogSetting, token: IContinueToken): SeqLog7zEntry {
            // 成功改名后置为 null，避免在 finally 中被删除
            var tmpFile: File? = Paths.get(setting.rootPath, "$target.tmp").toFile()
            try {
                // A stale temp file is deleted first so that the new archive starts empty.
                if (tmpFile!!.exists()) {
                    tmpFile.delete()
                }
                SevenZOutputFile(tmpFile).use {
                    // A single 16 KiB buffer is reused for the copy of every source file.
                    val byteArrayCache = ByteArray(16 * 1024)
                    for (elem in source) {
                        val entry1 = SevenZArchiveEntry()
                        val file = fileSafeConstructor(elem.path)
                        // Only the bare file name is stored, so the archive has no folders.
                        // SeqLog7zItemEntry later parses each stored file's range from this name.
                        entry1.name = file.name
                        it.putArchiveEntry(entry1)

                        BufferedInputStream(file.safeInputStream()).use { sourceReader ->
                            var length1 = sourceReader.read(byteArrayCache)
                            // The token is checked before each chunk is written. When it says
                            // stop, the loop exits with length1 still zero or more.
                            while (length1 >= 0 && token.canContinue()) {
                                it.write(byteArrayCache, 0, length1)
                                length1 = sourceReader.read(byteArrayCache)
                            }
                            // A length of zero or more at this point means the token stopped the
                            // copy before end of file. The exception leaves the archive
                            // unfinished, and the finally block removes the temp file.
                            if (length1 >= 0) {
                                throw CancellationException("create $target canceled.")
                            }
                        }

                        it.closeArchiveEntry()
                    }

                    it.finish()
                }

                // The target name appears only after the archive is complete, because everything
                // is written under the .tmp name and renamed at the end.
                val renamed = tmpFile.renameTo(Paths.get(setting.rootPath, target).toFile())
                if (!renamed) {
                    throw IllegalArgumentException("""$tmpFile rename to ${Paths.get(setting.rootPath, target)} failed.""")
                }
                tmpFile = null
                return SeqLog7zEntry(target, setting)
            }
            finally {
                // This is reached on any failure or cancellation, so a partial temp file is not
                // left behind in rootPath.
                tmpFile?.let {
                    it.delete()
                }
            }
        }
    }
}
