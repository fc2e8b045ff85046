/*
 * Writes non-negative longs and BigIntegers into a byte array as little-endian 7-bit groups, and
 * reads such longs back; in each byte the high bit marks that another byte follows.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.math.BigInteger

import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.common.toLongNoNegative

internal object BytesTransform {

    private const val firstLongMark = Long.MAX_VALUE
    /**
     * The low 63 bits go in firstLong and the higher bits in secondLong. When secondLong is 0, one
     * plain group sequence is enough; otherwise a fixed nine-byte block comes first.
     */
    fun write7BitEncodedBigInteger(value:BigInteger, buffer: ByteArray, start:Int):Int{
        val firstLong = value.toLong() and firstLongMark
        val secondLong = (value shr 63).toLong()
        return if(secondLong == 0L){
            write7BitEncodedLong(firstLong,buffer,start)
        } else {
            write7BitEncodedAllLong(firstLong,buffer,start) + write7BitEncodedLong(secondLong,buffer,start + 9)
        }
    }

    private fun write7BitEncodedAllLong(value: Long, buffer: ByteArray, start: Int):Int{
        require(value >= 0)
        var v = value
        for (i in start until start + 9) {
            buffer[i] = (v or 0x80).toByte()
            v = v shr 7
        }
        return 9
    }

    fun write7BitEncodedLong(value: Long, buffer: ByteArray, start: Int):Int{
        require(value >= 0)
        var v = value
        var index = start
        // For example, 300 writes 0xAC and then 0x02, and the method returns 2.
        while (v >= 0x80) {
            buffer[index] = (v or 0x80).toByte()
            index++
            v = v shr 7
        }

        buffer[index] = v.toByte()
        index ++
        return index - start
    }

    fun Read7BitEncodedLong(buffer:ByteArray, start: Int): Long {
        var count = 0L
        var shift = 0
        var index = start
        var b: Long
        do {

           // After nine continuation bytes, shift reaches 63, so reading stops there without a
           // tenth byte, matching the nine-byte block.
           if (shift == 63){
                return count.setTrue(63)
            }
            b = buffer[index++].toLongNoNegative()
            count = count or ((b and 0x7F) shl shift)
            shift += 7
        } while ((b and 0x80) != 0L)

        return count
    }
}
