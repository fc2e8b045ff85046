/*
 * Describes a buffer resource that must be opened against its head fields before use, reports
 * read-only mode and valid length, and pushes changes to storage on force.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection

/**
 * 由文件头和内容两部分组成的ByteBuffer资源
 */
interface IByteBufferResource : IDynamicByteBufferResource {
    // 打开资源：映射文件头（新文件初始化文件头，已有文件校验文件头），返回文件头缓冲区，内容从文件头之后开始
    fun open(headFields: IHeadFieldCollection): IByteBuffer

    fun isReadOnly(): Boolean

    // 资源的有效字节长度（文件头加内容）
    val length: Long

    // 将修改写入存储
    fun force()
}
