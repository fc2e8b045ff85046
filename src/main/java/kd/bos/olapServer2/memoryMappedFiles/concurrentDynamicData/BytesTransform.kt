/*
 * Packs a BigInteger into a byte array and back: the low 63 bits always take 8 little-endian
 * bytes, and higher bits add only as many bytes as they need. For example, 2^63 gives a low part
 * of 0 and a high part of 1, so 9 bytes are written (eight zeros, then 0x01) and 9 is returned.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.math.BigInteger

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

object BytesTransform {
    /**
     * Clearing bit 63 keeps the fixed 8-byte part non-negative, so BigInteger.valueOf reads it
     * back unsigned.
     */
    private const val firstLongMark = 0x7FFF_FFFF_FFFF_FFFFL

    // The low 63 bits take a fixed 8 bytes; the remaining high bits follow as variable-length little-endian bytes
    fun writeZipBigInteger(value: BigInteger, buffer: ByteArray, start: Int): Int {
        val firstLong = value.toLong() and firstLongMark
        val secondLong = (value shr 63).toLong()
        if (secondLong == 0L) {
            Bits.putLongL(firstLong, buffer, start)
            return 8
        }
        Bits.putLongL(firstLong, buffer, start)
        val size = 8
        return size + writeZipLong(secondLong, buffer, start + size)
    }

    /**
     * len must be the count that writeZipBigInteger returned; with len 8 the tail loop reads
     * nothing and the high part is 0.
     */
    fun readZipBigInteger(buffer: ByteArray, start: Int, len: Int): BigInteger {
        val firstLong = BigInteger.valueOf(Bits.getLongL(buffer, start))
        val secondLong = BigInteger.valueOf(readZipLong(buffer, start + 8, len - 8))
        return firstLong or (secondLong shl 63)
    }

    private fun writeZipLong(value: Long, buffer: ByteArray, start: Int): Int {
        var index = start
        var v = value
        // The loop stops once no set bits remain, so the tail has no trailing zero bytes and a
        // zero value writes nothing.
        while (v > 0) {
            buffer[index] = v.toByte()
            index++
            v = v shr 8
        }
        return index - start
    }

    private fun readZipLong(buffer: ByteArray, start: Int, len: Int): Long {
        var result = 0L
        for (i in 0 until len) {
            // Byte i is shifted 8*i bits, least significant first, which mirrors the order used by
            // writeZipLong.
            result = result or (buffer[start + i].toLongNoNegative() shl (8 * i))
        }
        return result
    }
}
