/*
 * Encodes non-negative ints as blocks. A continuous block holds one value and its repeat count,
 * and a disperse block holds a one-byte count followed by up to 127 values. write tracks the
 * pending run in preValue, count and isDisperse, and emits a block only when the run type changes
 * or a disperse block fills. close only closes the stream, so flush must write the last pending
 * block first. For example, 5,5,5,7,8 then flush gives 83 05 02 07 08.
 */
package kd.bos.olapServer2.backup.bigFile

import java.io.Closeable
import java.io.OutputStream

class RunLengthIntListWriter(val stream : OutputStream) : Closeable
{
    private var count = 0L
    private var preValue = -1
    private var preValueByteSize = 0
    private var isDisperse = false
    // 127 values of at most five bytes each take 635 bytes, so they fit below the last byte, which
    // writeDisperseData uses for the header.
    private val writeCache = ByteArray(1024)
    private var cacheIndex = 0

    private fun write7BitInt(value : Int) : Int
    {
        require(value >= 0)
        var v = value
        val start = cacheIndex
        while (v >= 0x80) {
            writeCache[cacheIndex++] = v.or(0x80).toByte()
            v = v shr 7
        }
        writeCache[cacheIndex++] = v.toByte()
        return cacheIndex - start
    }

    private fun writeContinuousData()
    {
        // Drops any bytes of a lone value left when a disperse block turned into a run.
        cacheIndex = 0
        if (count <= 0x3F) {
            writeCache[cacheIndex++] = count.toInt().or(0x80).toByte()
        } else {
            // For counts above 63, the low 6 bits go with flags 0xC0 and the rest follows in 7-bit
            // groups: 100 becomes E4 01.
            writeCache[cacheIndex++] = count.toInt().or(0xC0).toByte()
            var c = count shr 6
            while (c >= 0x80) {
                writeCache[cacheIndex++] = (c or 0x80L).toByte()
                c = c shr 7
            }
            writeCache[cacheIndex++] = c.toByte()
        }
        write7BitInt(preValue)
        stream.write(writeCache, 0, cacheIndex)
        count = 0L
        cacheIndex = 0
    }

    private fun writeDisperseData()
    {
        require(count <= 127) { "一个离散数据块最多只能表示127个数据" }
        writeCache[writeCache.size - 1] = count.toInt().toByte()
        stream.write(writeCache, writeCache.size - 1, 1)
        stream.write(writeCache, 0, cacheIndex)
        count = 0L
        cacheIndex = 0
    }

    fun write(value : Int)
    {
        // -1 is reserved as the empty marker in preValue and as the reader's end value.
        require(value >= 0)
        if (preValue == -1) {
            preValue = value
            count = 1L
            isDisperse = false
            return
        }
        if (isDisperse) {
            if (preValue == value) {
                --count
                if (count > 0) {
                    // 与前一个值重复：把前一个值从离散块缓存中去掉，先写出剩余的离散数据，
                    // 这两个相同的值改为开始一个连续块
                    cacheIndex -= preValueByteSize
                    writeDisperseData()
                }
                isDisperse = false
                count = 2L
            } else {
                preValue = value
                // Keeping count at most 127 leaves the header's high bit clear, which marks a
                // disperse block.
                if (count >= 127) {
                    writeDisperseData()
                }
                preValueByteSize = write7BitInt(value)
                ++count
            }
        } else {
            if (preValue == value) {
                ++count
            } else {
                isDisperse = true
                if (count > 1) {
                    writeContinuousData()
                } else {
                    // A run of one value is moved into the new disperse block instead of getting
                    // its own block.
                    write7BitInt(preValue)
                    count = 1L
                }
                preValueByteSize = write7BitInt(value)
                preValue = value
                ++count
            }
        }
    }

    fun flush()
    {
        if (count > 0) {
            if (isDisperse) {
                writeDisperseData()
            } else {
                writeContinuousData()
            }
        }
        stream.flush()
    }

    override fun close()
    {
        stream.close()
    }
}
