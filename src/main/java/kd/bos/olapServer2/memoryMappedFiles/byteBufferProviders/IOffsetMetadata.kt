/*
 * Holds one mutable byte offset, where -1 marks a block of data that has not been placed in its
 * container yet.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * 记录一段数据在容器中的字节偏移，-1表示尚未分配
 */
interface IOffsetMetadata {
    var offset: Long
}
