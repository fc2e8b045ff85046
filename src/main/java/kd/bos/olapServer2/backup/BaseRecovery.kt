/*
 * Reads one backup entry's header in the constructor, then lets subclasses LZMA-decode the entry
 * body into a file. The header is a content length whose layout depends on the version, followed
 * by a length-prefixed path. The stream is read in order, so writeToFile must be called only after
 * this init.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File

import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.Res

abstract class BaseRecovery(
    protected val inputStream: DataInputStream,
    fileVersion: Int
) {
    protected val contentLength: Long
    protected val pathLength: Int // 文件路径长度
    protected val relativePath: String

    init {
        // Version 1 holds two ints and keeps only the second as the length. Versions 2 to 5 hold
        // one long, and any other version throws.
        contentLength = when (fileVersion) {
            1 -> {
                inputStream.readInt()
                inputStream.readInt().toLong()
            }

            2,
            3,
            4,
            5 -> {
                inputStream.readLong()
            }

            else -> throw Res.getRuntimeException(Res.CubeRecoveryException_6, fileVersion)
        }

        pathLength = inputStream.readInt()
        if (pathLength < 0) throw RuntimeException("$pathLength < 0")
        val byteArray = readPathBytes(pathLength)
        val readPathLength = byteArray.size
        if (readPathLength != pathLength) throw RuntimeException("$readPathLength != $pathLength")
        relativePath = String(byteArray)
    }

    /**
     * Reads in chunks of up to 8192 bytes and stops at end of stream, so a short stream makes the
     * size check below throw.
     */
    private fun readPathBytes(length: Int): ByteArray {
        val chunk = ByteArray(minOf(length, 8192))
        val buffer = ByteArrayOutputStream(chunk.size)
        var remaining = length
        while (remaining > 0) {
            val n = inputStream.read(chunk, 0, minOf(remaining, chunk.size))
            if (n < 0) break
            buffer.write(chunk, 0, n)
            remaining -= n
        }
        return buffer.toByteArray()
    }

    /**
     * Decodes contentLength output bytes into the file. A false result from the decoder throws,
     * and use closes the file either way.
     */
    protected fun writeToFile(decoder: Decoder, file: File) {
        BufferedOutputStream(file.safeOutputStream()).use { outputStream ->
            if (decoder.Code(inputStream, outputStream, contentLength)) {
                outputStream.flush()
            } else {
                throw RuntimeException(Res.CommonException_1)
            }
        }
    }

}
