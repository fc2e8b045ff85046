package kd.bos.olapServer2.memoryMappedFiles

/**
 * 不落在文件头中的列表元数据（只在内存中记录）
 */
class VirtualListMetadata(override var count: Long, override var version: Long = 0) : IListMetadata
