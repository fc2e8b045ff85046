/*
 * Serializes a list of files into one stream. It writes a 13-byte header first: a version byte of
 * 0, the file count as an Int, and the byte total of all entries as a Long. Each file then follows
 * as a 1-byte name length, the UTF-8 name, an 8-byte length and the raw contents.
 * getFilesSumLength runs before any entry is written, so the total is known for the header.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels

class RecoveryFilesWriter(private val files: List<File>, private val outputStream: OutputStream) {
    fun write() {

        // With no files, 13 zero bytes are written, which read as version 0, a count of 0 and a
        // total of 0.
        if (files.isEmpty()) {
            Channels.newChannel(outputStream).use { channel ->
                channel.write(ByteBuffer.allocate(1))   //版本字节占位
                channel.write(ByteBuffer.allocate(4))   //文件个数占位
                channel.write(ByteBuffer.allocate(8))   //所有文件字节量占位
            }
            return
        }

        Channels.newChannel(outputStream).use {outputChannel->
            //版本号，文件个数，所有文件总字节量
            val buffer = ByteBuffer.allocate(4096)
            buffer.put(0.toByte())                  //写入版本
            buffer.putInt(files.size)      //写入文件总个数
            buffer.putLong(getFilesSumLength())       //写入文件总字节量
            buffer.flip()
            outputChannel.write(buffer)
            buffer.clear()

            val fileByteArray = ByteBuffer.allocate(8)
            files.forEach { f ->
                //文件名
                val fileNameByteArray = f.name.toByteArray(Charsets.UTF_8)
                val fileNameSize = fileNameByteArray.size
                // The name length must fit one byte, so a name over 255 UTF-8 bytes throws
                // IllegalArgumentException, possibly after earlier entries were already written.
                require(fileNameSize < 256)
                buffer.put(fileNameSize.toByte())         //文件名长度字节
                buffer.put(fileNameByteArray)         //文件名字节
                buffer.flip()
                outputChannel.write(buffer)
                buffer.clear()

                //文件字节总数
                fileByteArray.putLong(0, f.length())
                outputChannel.write(fileByteArray)
                fileByteArray.clear()
                //文件内容
                Channels.newChannel(FileInputStream(f)).use { inputChannel ->
                    while(inputChannel.read(buffer) >= 0) {
                        buffer.flip()
                        outputChannel.write(buffer)
                        buffer.clear()
                    }
                }
            }

        }


    }

    private fun getFilesSumLength(): Long {
        var sumLength = 0L
        files.forEach { f->
            sumLength += 1 //文件名长度字节
            val fileName = f.name.toByteArray(Charsets.UTF_8)
            sumLength += fileName.size  //文件名字节
            sumLength += 8  //文件字节量字节
            sumLength += f.length() //文件字节
        }
        return sumLength
    }

}
