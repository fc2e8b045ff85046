/*
 * Reads a list of 48-bit non-negative values packed into 6-byte slots of a content buffer, with
 * the element count taken from metadata. get reads 8 bytes at index * 6 and masks them down to the
 * low 48 bits, so the 2 bytes that follow the slot do not affect the result. The buffer and _count
 * are protected vars so that the mutable subclass can grow the buffer and raise the count.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.tools.Res

/**
 * 段的字节偏移列表（只读）：每个元素占6字节，存放48位的非负值（文件序号+文件内偏移，或0xFFFF标记的内联值）
 */
open class MinImmutableListByteOffset(protected val metadata: IListMetadata, protected val res: IDynamicByteBufferResource) :
    IImmutableListLong {

    /**
     * The buffer is captured once here; the mutable subclass swaps it for a resized one.
     */
    protected var buffer: IByteBuffer = res.contentBuffer

    protected var _count: Long = metadata.count

    override val count: Long
        get() = _count

    override fun get(index: Long): Long {
        if (index < 0 || index >= _count) {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, _count)
        }
        return buffer.getLong(index * ElementByteSize) and ValueMask
    }

    companion object {
        internal const val ElementByteSize = 6L

        /**
         * Equals 2^48 - 1; it limits each element to 48 bits.
         */
        internal const val ValueMask = 0xFFFF_FFFFFFFFL
    }
}
