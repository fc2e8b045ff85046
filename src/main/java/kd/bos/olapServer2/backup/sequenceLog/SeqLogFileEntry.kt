/*
 * Describes one sequence-log file whose id range comes from its name, and opens readers over it
 * that start at a requested version.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileSafeConstructor

class SeqLogFileEntry(
        private val filename: String
    ,   setting: SeqLogSetting): SeqLogEntry(setting)
{
    override val start: Long
    override val end: Long
    val path: String
        get()
        {
            return Paths.get(setting.rootPath, filename).toString()
        }

    init
    {
        // For "commands_101_250.log" with prefix "commands", this yields (101, 250).
        val startAndEnd = SeqLogSetting.getStartAndEnd(filename, setting.prefix.length)
        val s = startAndEnd.first
        val e = startAndEnd.second
        start = s
        // A name whose end is below its start, such as commands_101_100.log, marks a file still
        // being written. Its end is then the last id found in the file, or start - 1 if no line
        // parses.
        end = if (s <= e) e else SeqLogSetting.getLastId(fileSafeConstructor(path), s - 1)
    }

    override fun read(version: Long): ISeqLogReader
    {
        if (version > end) throw IllegalArgumentException("Should not read $path.")
        val reader = SeqLogFileReader(fileInputStreamSafeConstructor(path))
        // Reading from start needs no skip. A later version drops the lines before the first id >=
        // version.
        if (version > start) reader.skip(version)
        return reader
    }

    override fun toString(): String
    {
        return "[$start,$end]$filename"
    }
}
