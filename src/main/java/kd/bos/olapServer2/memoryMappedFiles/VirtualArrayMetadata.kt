package kd.bos.olapServer2.memoryMappedFiles

/**
 * 不落在文件头中的数组元数据（只在内存中记录）
 */
class VirtualArrayMetadata(override var length: Long, override var version: Long = 0) : IArrayMetadata
