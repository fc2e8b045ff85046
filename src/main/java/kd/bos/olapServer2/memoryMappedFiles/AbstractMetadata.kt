/*
 * Binds a header buffer to its field layout and refuses, at construction, any buffer smaller than
 * the layout's nextOffset. The metadata version is read and written directly at versionField's
 * offset, so each change goes straight into the mapped bytes.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

/**
 * 内存映射文件的元数据抽象类
 * 入参为文件对应的内存映射的头部字节缓冲区和文件头
 */
abstract class AbstractMetadata<T : AbstractHeadFieldCollection>(
    protected val headBuffer: IByteBuffer,
    protected val headItems: T
) : IChangeVersionMetadata {

    init {
        checkFile(headItems, headBuffer)
    }

    private fun checkFile(items: T, fileHeadBuffer: IByteBuffer) {
        // For example, nextOffset 32 with capacity 24 throws the same type-mismatch error used by
        // checkFile; only size is tested here, not content.
        if (fileHeadBuffer.capacity < items.nextOffset) {
            throw Res.getRuntimeException(Res.AbstractMetadataException_1, items.fileType)
        }
    }

    /**
     * 获取文件类型
     */
    private val fileType: String get() = headItems.fileType

    override var version: Long
        get() = headBuffer.getLong(headItems.versionField.offset)
        set(value){
            headBuffer.putLong(headItems.versionField.offset, value)
        }

    override fun toString(): String {
        return "${javaClass} : ${fileType}"
    }
}
