/*
 * Reads a sequence log line by line, keeping one line of look-ahead in _line. hasNext tests that
 * line, and next and readLine hand it out before advancing.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kd.bos.olapServer2.tools.Res

class SeqLogFileReader(input: InputStream): ISeqLogReader
{
    private val _reader = input.bufferedReader(Charsets.UTF_8)
    private var _line: String? = _reader.readLine()

    override fun hasNext(): Boolean
    {
        return _line != null
    }

    override fun next(): String
    {
        val result = _line
        if (result != null) _line = _reader.readLine()
        // Once the lines run out, next throws, while readLine returns null.
        return result ?: throw Res.getRuntimeException(Res.CommonException_9)
    }

    fun skip(version: Long)
    {
        var line = _line
        while (line != null)
        {
            val logId = SeqLogSetting.tryParseLogId(line)
            // Lines with no parsable leading id are skipped as well. The first line with id >=
            // version stays as the look-ahead.
            if (logId != Long.MIN_VALUE && logId >= version) break
            line = _reader.readLine()
        }
        _line = line
    }

    fun readLine(): String?
    {
        val result = _line
        if (result != null) _line = _reader.readLine()
        return result
    }

    override fun close()
    {
        _reader.close()
    }
}
