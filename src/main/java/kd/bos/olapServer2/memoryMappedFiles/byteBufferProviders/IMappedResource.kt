package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

/**
 * 可映射为ByteBuffer的资源（文件或内存块）
 */
interface IMappedResource {
    // 映射[position, position + size)，资源不够大时扩大资源
    fun map(position: Long, size: Long, isReadOnly: Boolean, byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN): IByteBuffer

    // 关闭并删除资源
    fun delete()

    // 资源当前没有映射
    fun isFree(): Boolean
}
