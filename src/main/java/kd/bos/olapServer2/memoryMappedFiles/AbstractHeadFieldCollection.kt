/*
 * Defines the common header layout of a memory-mapped file: a file type marker, a one-byte file
 * type version and a long metadata version. The version byte and the version long are requested
 * from the builder in that order, and subclasses declare further fields after them. initFile
 * writes the marker char by char, the default type version and a zero metadata version. checkFile
 * reads the marker and type version back and throws on any mismatch. nextOffset follows lastField,
 * so subclasses widen the header by overriding it.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

/**
 * 文件头通用相关字段的抽象类
 * 包括两部分：
 *  1、本类型的元数据文件通用内容
 *      1.1、本类型的文件类型标识
 *      1.2、本类型的文件类型版本号
 *      1.3、本类型的元数据版本号
 *
 *  2、子类型需要添加的其它特定字段
 */
abstract class AbstractHeadFieldCollection(builder: HeadFieldCollectionBuilder) : IHeadFieldCollection {

    // 文件类型
    override val fileType: String = builder.fileType

    // 文件类型相关字段
    val fileTypeField: FileHeadField = builder.fileTypeField
    // 文件类型版本号字段
    val fileTypeVersionField: FileHeadField = builder.addByte()
    // 元数据版本号字段
    val versionField: FileHeadField = builder.addLong()

    /**
     * Overrides must return the field allocated last; otherwise nextOffset reports a header too
     * short and AbstractMetadata's size check accepts a buffer missing those fields.
     */
    open val lastField: FileHeadField get() = versionField

    override val nextOffset: Long get() = lastField.nextOffset

    override fun initFile(fileHeadBuffer: IByteBuffer) {
        // 填充文件类型标识
        var index = fileTypeField.offset
        // Each char takes Char.SIZE_BYTES (2) bytes, so a 4-char type fills 8 bytes starting at
        // fileTypeField.offset.
        for (c in fileType) {
            fileHeadBuffer.putChar(index, c)
            index += Char.SIZE_BYTES
        }

        // 填充文件类型版本号
        index = fileTypeVersionField.offset
        fileHeadBuffer.putByte(index, defaultFileTypeVersion)

        // 填充元数据版本号
        index = versionField.offset
        // New files always start at metadata version 0.
        fileHeadBuffer.putLong(index, 0L)
    }

    override fun checkFile(fileHeadBuffer: IByteBuffer) {
        // 检查文件类型标识
        var index = fileTypeField.offset
        // Only as many chars as fileType holds are compared, so bytes after the marker inside its
        // field are not checked.
        for (c in fileType) {
            val c2 = fileHeadBuffer.getChar(index)
            if (c2 != c) {
                // 类型不匹配
                throw Res.getRuntimeException(Res.AbstractMetadataException_1, fileType)
            }
            index += Char.SIZE_BYTES
        }

        // 检查文件类型版本号
        index = fileTypeVersionField.offset
        // The metadata version is not validated here; only the marker and the type version byte
        // are.
        checkSupportedFileTypeVersion(fileHeadBuffer.getByte(index))
    }

    /**
     * 检查文件类型版本号是否支持
     */
    protected open fun checkSupportedFileTypeVersion(fileTypeVersion: Byte) {
        // The base class accepts only version 1, so a subclass that raises defaultFileTypeVersion
        // must also override this check, or checkFile will reject files written by initFile.
        if (fileTypeVersion != 1.toByte()) {
            // 不支持该文件类型版本号
            throw Res.getRuntimeException(Res.AbstractMetadataException_2, fileTypeVersion, 1)
        }
    }

    open val defaultFileTypeVersion: Byte get() = 1
}
