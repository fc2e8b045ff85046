/*
 * Represents one log file stored inside a 7z archive; its range is parsed from the stored name.
 * read reopens the parent archive and steps through the entries until it finds the one with the
 * same name. It then wraps the positioned archive in an InputStream adapter, whose close also
 * closes the archive, and passes it to SeqLogFileReader.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kd.bos.olapServer2.common.Paths

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * 定义7z文件内容实体
 */
class SeqLog7zItemEntry(
    private val parent: SeqLog7zEntry,
    private val entry: SevenZArchiveEntry,
    setting: SeqLogSetting) : SeqLogEntry(setting) {

    /**
     * 表示文件内部第一条日志的版本号
     */
    override val start: Long
    /**
     * 表示文件内部最后一条日志的版本号
     */
    override val end: Long

    init {
        val name = entry.name
        val versions = SeqLogSetting.getStartAndEnd(name, setting.prefix.length)
        start = versions.first
        end = versions.second
    }

    override fun read(version: Long): ISeqLogReader {
        // A version after end cannot be in this file. The container's read already filters such
        // entries out before calling this.
        if (version > end) {
            throw IllegalArgumentException("This file should not be read.")
        }

        val reader = SevenZFile(Paths.get(setting.rootPath, parent.filename).toFile())
        var haveFlg = false
        // SevenZFile only moves forward through its entries, so every earlier entry is passed over
        // to reach this one's data.
        var currentEntry = reader.nextEntry
        while (currentEntry != null) {
            if (entry.name == currentEntry.name) {
                haveFlg = true
                break
            }
            currentEntry = reader.nextEntry
        }
        if(!haveFlg) {
            reader.close()
            throw IllegalArgumentException("""can find ${entry.name} in ${Paths.get(setting.rootPath, parent.filename)}""")
        }

        val reader1 = SeqLogFileReader(SevenZInputStream(reader))
        // If the version is at or before start, reading begins at the first log. Otherwise skip is
        // called with the version.
        if (version > start) {
            reader1.skip(version)
        }

        return reader1
    }

    private class SevenZInputStream(private val file: SevenZFile) : InputStream() {

        /**
         * SevenZFile.read returns bytes of the current entry only and gives -1 at that entry's
         * end, so the stream stops at the end of this stored file.
         */
        override fun read(): Int {
            return this.file.read()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            return this.file.read(b, off, len)
        }

        override fun close() {
            this.file.close()
        }
    }
}
