/*
 * Reads a packed stream of backup files and writes each one into an existing destination
 * directory. The stream starts with a one-byte version, a four-byte file count and an eight-byte
 * total size, read big-endian by ByteBuffer. Each file then follows as a one-byte name length, the
 * UTF-8 name, an eight-byte content length and the content. Files are written in stream order, and
 * each is checked right after writing for the expected 23-byte header, so one bad file stops the
 * whole parse with an exception.
 */
package kd.bos.olapServer2.tools

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.readByteArray

class RecoveryFilesParser(private val inputStream: InputStream, private val dstPath: String) {
    /**
     * Only the file count is used: the version byte and total size are read just to move past
     * them. With a count of zero or less, nothing is written and dstPath is not checked.
     */
    fun parseAndSave(){
        Channels.newChannel(inputStream).use { inputChannel ->
            // 版本号
            val versionBuffer = ByteBuffer.allocate(1)
            inputChannel.read(versionBuffer)
            // 实体文件数量
            val filesCount = parseInputStreamInfo(inputChannel).first
            if (filesCount > 0) {
                // 校验目标路径目录
                val dstDir = File( Paths.get(dstPath).toString())
                require(dstDir.isDirectory && dstDir.exists()) { "recoveryFiles parse error." }
                // 流的读取,固定长度为 4096
                val contentBuffer = ByteBuffer.allocate(4096)
                repeat(filesCount) {
                    // 提取文件名,创建新文件开始读写
                    val targetFile = saveFile(inputChannel,dstDir,contentBuffer)
                    // 验证当前文件头信息
                    checkFileHead(targetFile)
                }
            }
        }
    }

    private fun parseInputStreamInfo(readableChannel:ReadableByteChannel) : Pair<Int,Long> {
        var headByteBuffer = ByteBuffer.allocate(4)
        readableChannel.readFully(headByteBuffer)
        headByteBuffer.flip()
        val filesCount = headByteBuffer.int
        headByteBuffer.clear()
        headByteBuffer = ByteBuffer.allocate(8)
        readableChannel.readFully(headByteBuffer)
        headByteBuffer.flip()
        val filesByteSize = headByteBuffer.long
        headByteBuffer.clear()
        return Pair(filesCount,filesByteSize)
    }

    private fun parseFileInfo(readableChannel: ReadableByteChannel) :Pair<String,Long> {
        // 文件名长度
        val fileNameLenBuffer = ByteBuffer.allocate(1)
        readableChannel.read(fileNameLenBuffer)
        fileNameLenBuffer.flip()
        // Masking treats the byte as unsigned, so 0xC8 gives 200 rather than -56; names are
        // therefore 1 to 255 bytes long.
        val fileNameLen = 0x000000FF and fileNameLenBuffer.get().toInt()
        require(fileNameLen > 0)
        // 文件名
        val fileNameByteBuffer = ByteBuffer.allocate(fileNameLen)
        readableChannel.readFully(fileNameByteBuffer)
        fileNameByteBuffer.flip()
        val fileName =  String(fileNameByteBuffer.array(),Charsets.UTF_8)
        // 文件长度
        val fileLenByteBuffer = ByteBuffer.allocate(8)
        readableChannel.readFully(fileLenByteBuffer)
        fileLenByteBuffer.flip()
        val fileLen = fileLenByteBuffer.long
        return Pair(fileName,fileLen)
    }

    // 读满缓冲区（网络流一次可能只读到一部分），流结束时停止
    private fun ReadableByteChannel.readFully(buffer: ByteBuffer) {
        while (buffer.hasRemaining() && read(buffer) >= 0) {}
    }

    /**
     * Rejecting both separator characters keeps each name a single path component directly inside
     * dstDir.
     */
    private fun checkFileName(fileName: String) :String{
        if(fileName.contains('\\') || fileName.contains('/')){
            throw Res.getRuntimeException(Res.RecoveryFilesParserException_1, fileName)
        }
        return fileName
    }


    /**
     * A file shorter than 23 bytes, or whose header lacks the expected prefix, fails the parse;
     * only in the prefix case is the file deleted first.
     */
    private fun checkFileHead(file : File) {
        require(file.exists())
        FileInputStream(file).use {
            // 获取文件头
            val headerByte = ByteArray(23)
            val len = it.readByteArray(headerByte)
            if(len != 23){
                throw Res.getRuntimeException(Res.RecoveryFilesParserException_2)
            }
            val currentFileHeader = String(headerByte, Charsets.UTF_8)
            // 判断当前文件头是否合法
            if (!currentFileHeader.startsWith("Kingdee Shrek backup v")){
                require(file.delete())
                throw Res.getRuntimeException(Res.RecoveryFilesParserException_2)
            }
        }
    }

    /**
     * Any existing file with the same name is replaced. Content is copied in fileLen / 4096 full
     * chunks through the shared buffer, then through one smaller buffer for the remainder; for
     * example, fileLen 10000 gives 2 chunks (8192 bytes) plus a 1808-byte remainder.
     */
    private fun saveFile(inputChannel : ReadableByteChannel, dstDir : File, contentBuffer:ByteBuffer) : File{
        val (fileName,fileLen) = parseFileInfo(inputChannel)
        val targetFile  = File(Paths.get(dstDir.path,checkFileName(fileName)).toString())
        if(targetFile.exists()) {
            require(targetFile.delete())
        }
        targetFile.createNewFile()
        require(fileLen > 0)
        val readCount = fileLen / 4096
        val remainSize = fileLen % 4096
        Channels.newChannel(FileOutputStream(targetFile)).use { fileChannel ->
            for (i in 0 until readCount) {
                inputChannel.readFully(contentBuffer)
                contentBuffer.flip()
                fileChannel.write(contentBuffer)
                contentBuffer.clear()
            }
            if(remainSize > 0){
                val minContentBuffer = ByteBuffer.allocate(remainSize.toInt())
                inputChannel.readFully(minContentBuffer)
                minContentBuffer.flip()
                fileChannel.write(minContentBuffer)
                minContentBuffer.clear()
            }
        }
        return targetFile
    }
}
