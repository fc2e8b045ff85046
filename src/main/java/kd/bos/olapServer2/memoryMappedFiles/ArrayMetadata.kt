/*
 * Metadata for array files, whose header adds one long length field after the common fields.
 * lastField points to it, so nextOffset and the constructor's size check cover it. length reads
 * and writes that long in place in the header buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * 内存映射的数组类型的元数据类
 * 传入的是各个文件对应的内存映射的头部字节缓冲区，以及数组类型的文件头部字段集合
 */
class ArrayMetadata(
    headBuffer: IByteBuffer,
    headItems: ArrayHeadFieldCollection
) : AbstractMetadata<ArrayMetadata.ArrayHeadFieldCollection>(headBuffer, headItems), IArrayMetadata {

    /**
     * 内存映射的数组类型的文件头部字段集合
     */
    open class ArrayHeadFieldCollection(builder: HeadFieldCollectionBuilder) : AbstractHeadFieldCollection(builder) {

        // 数组长度
        val lengthField: FileHeadField = builder.addLong()
        /**
         * Subclasses that add more fields must override this again so the header size includes
         * them.
         */
        override val lastField: FileHeadField get() = lengthField
    }

    /**
     * 数组长度
     */
    override var length: Long
        get() = headBuffer.getLong(headItems.lengthField.offset)
        set(value) = headBuffer.putLong(headItems.lengthField.offset,value)
}
