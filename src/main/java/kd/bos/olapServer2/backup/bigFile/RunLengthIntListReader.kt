/*
 * Decodes the block stream written by RunLengthIntListWriter into the original ints, one per read
 * call, and returns -1 once the stream is exhausted. read serves the rest of the current block
 * from count, value and isDisperse. readCore parses the next block header and its first value.
 * Both take bytes through a 1024-byte buffer refilled by loadByteArray.
 */
package kd.bos.olapServer2.backup.bigFile

import java.io.Closeable
import java.io.InputStream
import kd.bos.olapServer2.common.toIntNoNegative

class RunLengthIntListReader(val stream : InputStream) : Closeable
{
    // Values still left in the current block after the one last returned; value -1 means no block
    // has been read yet.
    private var count = 0L
    private var value = -1
    private var isDisperse = false
    private val byteArray = ByteArray(1024)
    // Starting both at the buffer size makes the first loadByteArray call fill the buffer.
    private var loadCount = byteArray.size
    private var byteArrayIndex = byteArray.size

    private fun loadByteArray() : Int
    {
        // Returns the buffer index of the next byte, or -1 at end of stream.
        if (byteArrayIndex >= loadCount) {
            loadCount = stream.read(byteArray)
            if (loadCount == -1) {
                return -1
            }
            byteArrayIndex = 0
        }

        return byteArrayIndex++
    }

    private fun read7BitInt() : Int
    {
        var shift = 0
        var result = 0
        do {
            // Limits one int to five 7-bit groups (35 bits).
            require(shift < 35)
            val value = byteArray[loadByteArray()].toIntNoNegative()
            result = result.or(value.and(0x7f).shl(shift))
            shift += 7
        } while ((value and 0x80) != 0)
        return result
    }

    fun read() : Int
    {
        if (value == -1) {
            return readCore()
        }
        if (isDisperse) {
            if (count > 0) {
                --count
                return read7BitInt()
            }
            return readCore()
        }
        if (count > 0) {
            --count
            return value
        }
        return readCore()
    }

    private fun readCore() : Int
    {
        val start = loadByteArray()
        if (start == -1) {
            return -1
        }
        var byteCount = byteArray[start].toInt()
        // 块头最高位为1表示连续块（0x40表示数量还有后续字节），否则为离散块
        if ((byteCount and 0x80) == 0x80) {
            isDisperse = false
            count = (byteCount and 0x3f).toLong()
            // Bit 0x40 means the count continues in 7-bit groups. For example, header E4 then 01
            // gives 36 or (1 shl 6) = 100.
            if ((byteCount and 0x40) == 0x40) {
                byteCount = byteArray[loadByteArray()].toInt()
                var lshift = 6
                while ((byteCount and 0x80) == 0x80) {
                    count = count or ((byteCount and 0x7f).toLong() shl lshift)
                    lshift += 7
                    byteCount = byteArray[loadByteArray()].toInt()
                }
                count = count or ((byteCount and 0x7f).toLong() shl lshift)
            }
            // The first value is returned now, so one fewer is left.
            --count
            value = read7BitInt()
            return value
        }
        isDisperse = true
        // A disperse header byte is its value count, and its first value is read here.
        count = (byteCount - 1).toLong()
        value = read7BitInt()
        return value
    }

    override fun close()
    {
        stream.close()
    }
}
