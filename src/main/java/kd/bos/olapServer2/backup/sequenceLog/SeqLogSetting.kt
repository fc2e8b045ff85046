/*
 * Holds a log directory and file prefix, and provides helpers for the log formats. File names are
 * prefix_start_end plus suffix, and each command line begins with its decimal id followed by '#'.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.RandomAccessFile

import kd.bos.olapServer2.tools.Res

class SeqLogSetting(
    val rootPath: String,
    val prefix: String
)
{
    companion object
    {
        fun getFileName(prefix: String, start: Long, end: Long, suffix: String): String
        {
            return "${prefix}_${start}_$end${suffix}"
        }

        const val LOG_PREFIX = "commands"
        const val LOG_SUFFIX = ".log"
        const val LOG_ZIP_SUFFIX = ".logz"

        fun getStartAndEnd(name: String, prefixLength: Int): Pair<Long, Long>
        {
            try
            {
                // Takes the text between the '_' after the prefix and the first '.' after it, and
                // requires exactly two numbers there. Any failure is rethrown naming the file.
                val versions = name.substring(prefixLength + 1, name.indexOf('.', prefixLength)).split('_')
                require(versions.size == 2)
                return Pair(versions[0].toLong(), versions[1].toLong())
            }
            catch (e: Exception)
            {
                throw Res.getRuntimeException(Res.SeqLogSettingException_1, name)
            }
        }

        fun parseLogLine(line: String): Pair<Long, String>
        {
            try
            {
                val index = line.indexOf('#')
                // Splits at the first '#'. With no '#', index is -1 and substring throws, which is
                // reported as a format error.
                return Pair(line.substring(0, index).toLong(), line.substring(index + 1))
            }
            catch (e: Exception)
            {
                throw Res.getRuntimeException(Res.SeqLogSettingException_2, line)
            }
        }

        internal fun tryParseLogId(line: String): Long
        {
            // Only the first 20 characters are checked, which is enough for a 19-digit Long plus
            // its '#'. For example, "42#cmd" gives 42. A non-digit, a missing '#', or an empty or
            // overflowing number gives Long.MIN_VALUE.
            val size = minOf(line.length, 20)
            for (i in 0 until size)
            {
                val c = line[i]
                if (c !in '0'..'9')
                {
                    if (c == '#')
                        return line.substring(0, i).toLongOrNull() ?: Long.MIN_VALUE
                    else
                        return Long.MIN_VALUE
                }
            }
            return Long.MIN_VALUE
        }

        fun getLastId(file: File, default: Long): Long
        {
            RandomAccessFile(file, "r").use{
                // Scans backwards byte by byte for a newline, starting 4 bytes before the end, and
                // parses the line after each one. The first line that parses, which is the last
                // line with an id, is returned.
                var pos = file.length() - 4
                while (pos > 0)
                {
                    it.seek(pos)
                    if (it.read() == '\n'.code)
                    {
                        val result = parseId(it.readLine())
                        if (result != null) return result
                    }
                    pos--
                }
                // If no later line parsed, the first line is tried. A file shorter than 4 bytes
                // skips both checks and returns default.
                if (pos == 0L)
                {
                    it.seek(pos)
                    val result = parseId(it.readLine())
                    if (result != null) return result
                }
            }
            return default
        }

        private fun parseId(line: String?): Long?
        {
            if (line == null) return null
            val index = line.indexOf('#')
            if (index == -1) return null
            for(i in 0 until index) if (line[i] < '0' || line[i] > '9') return null
            return line.substring(0, index).toLong()
        }
    }
}
