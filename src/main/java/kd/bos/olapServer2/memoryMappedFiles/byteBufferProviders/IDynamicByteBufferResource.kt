package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * 内容可以扩容的ByteBuffer资源
 */
interface IDynamicByteBufferResource {
    // 当前的内容缓冲区
    val contentBuffer: IByteBuffer

    // 保证内容缓冲区容量不小于minSize，返回（可能是新的）内容缓冲区
    fun resize(minSize: Long): IByteBuffer
}
