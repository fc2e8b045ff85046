/*
 * Owns the log segment currently being written. It appends commands through a SeqLogFileWriter and
 * tracks the highest id written as end. While open, the file is named prefix_start_(start-1) plus
 * suffix, so readers treat it as unfinished and scan it for its end. splitFile and close rename it
 * to its final prefix_start_end name. splitFile also opens a fresh segment at end + 1 and returns
 * the finished one as a SeqLogFileEntry.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.IOException

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.safeInputStream

class SeqLogFileWriterEntry: SeqLogEntry, Closeable
{
    override val start: Long
        get() = _start
    override val end: Long
        get() = _end
    private var _start: Long
    private var _end: Long

    private val logDirectory: String
    private val filePrefix: String
    private val fileSuffix: String
    private var _file: File
    private var _writer: SeqLogFileWriter


    // Builds the path from start and end. The constructor below then renames that file to its
    // in-progress name if the two differ.
    constructor(
        logDirectory: String,
        start: Long,
        end: Long,
        filePrefix: String,
        fileSuffix: String
    ): this(
        logDirectory,
        start,
        end,
        filePrefix,
        fileSuffix,
        Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, start, end, fileSuffix)).toString()
    )

    constructor(
        logDirectory: String,
        start: Long,
        end: Long,
        filePrefix: String,
        fileSuffix: String,
        filePath: String
    ): super(SeqLogSetting(logDirectory, filePrefix))
    {
        this.logDirectory = logDirectory
        this._start = start
        this._end = end
        this.filePrefix = filePrefix
        this.fileSuffix = fileSuffix
        this._file = fileSafeConstructor(filePath)

        // The rename happens before the writer opens, so the writer appends under the in-progress
        // name. If the rename fails, the constructor throws.
        this.renameForWriting()
        this._writer = SeqLogFileWriter(this._file)
    }

    fun write(id: Long, command: Any)
    {
        if (id <= 0L) throw IllegalArgumentException("id($id) must >= 0")
        _writer.write(command)
        // end only grows, so a smaller id written later leaves it unchanged.
        _end = maxOf(_end, id)
    }

    override fun read(version: Long): ISeqLogReader
    {
        // Flushes first so that the reader sees everything written so far.
        flush()
        if (version > end) throw IllegalArgumentException("Should not read ${this._file}.")
        val reader = SeqLogFileReader(this._file.safeInputStream())
        if (version > start) reader.skip(version)
        return reader
    }

    fun splitFile(): SeqLogFileEntry
    {
        flush()
        val completedFileName = this.renameForWritten()
        // Example: after ids 101..250, commands_101_100.log is renamed commands_101_250.log, and
        // writing continues in commands_251_250.log.
        this._start = _end + 1
        this._file = Paths.get(logDirectory, SeqLogSetting.getFileName(filePrefix, _start, _end, fileSuffix)).toFile()
        this._writer = SeqLogFileWriter(this._file)
        return SeqLogFileEntry(completedFileName, SeqLogSetting(logDirectory, filePrefix))
    }

    private fun renameForWriting()
    {
        // Passing end = start - 1 gives the in-progress name. For example, start 101 gives
        // prefix_101_100 plus suffix.
        val newFileName = SeqLogSetting.getFileName(setting.prefix, start, start - 1, fileSuffix)
        if (newFileName != this._file.name)
        {
            val newFile = Paths.get(logDirectory, newFileName).toFile()
            if (this._file.renameTo(newFile))
                this._file = newFile
            else throw IllegalArgumentException("${this._file} rename to $newFileName failed!")
        }
    }

    private fun renameForWritten(): String
    {
        // The writer is closed before the rename, so after close no more writes can go through it.
        // splitFile is the only path that opens a new writer.
        _writer.close()
        val newFileName = SeqLogSetting.getFileName(setting.prefix, start, end, fileSuffix)
        if (newFileName != this._file.name)
        {
            val newFile = Paths.get(logDirectory, newFileName).toFile()
            if (this._file.renameTo(newFile))
                this._file = newFile
            else throw IllegalArgumentException("${this._file} rename to $newFileName failed!")
        }
        return newFileName
    }

    fun flush()
    {
        _writer.flush()
    }

    override fun close()
    {
        renameForWritten()
    }

    @Suppress("FunctionName")
    @Throws(IOException::class)
    internal fun simulateCrash()
    {
        // Closes the file without renaming it, leaving it under its in-progress name as a crash
        // would.
        _writer.close()
    }
}
