/*
 * Declares a closable source of named byte-buffer resources under one root, with folder creation,
 * listing, existence checks and deletion by relative names.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/**
 * ByteBuffer资源的提供者，名称与路径均相对于提供者的根目录
 */
interface IByteBufferProvider : Closeable {
    fun create(name: String, isReadonly: Boolean): IByteBufferResource

    fun createFolder(relativePath: String)

    // 目录下的文件名
    fun listFiles(relativePath: String): Array<String>

    // 目录下的子目录名
    fun listFolder(relativePath: String): Array<String>

    fun exist(name: String): Boolean

    fun delete(name: String)
}
