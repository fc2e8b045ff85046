/*
 * Reads 6-byte, 48-bit elements of a list whose stored part begins at index start. Indices below
 * start are not stored, so count is start + validCount but only [start, count) can be read. For
 * example, with start 100 and validCount 5, get(102) reads slot 2 at byte 12, while get(50) and
 * get(105) throw.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.tools.Res

/**
 * 段的字节偏移列表（只读）：下标从start开始，只存放start之后的validCount个元素，每个元素占6字节
 */
open class MinImmutableListLargeByteOffset(protected val metadata: IValidListMetadata, res: IDynamicByteBufferResource) :
    IImmutableListLong {

    protected var buffer: IByteBuffer = res.contentBuffer

    protected val start: Long = metadata.start

    protected var validCount: Long = metadata.validCount

    override val count: Long
        get() = start + validCount

    override fun get(index: Long): Long {
        val realIndex = index - start
        if (realIndex < 0 || realIndex >= validCount) {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, index, count)
        }
        // Reads 8 bytes and keeps the low 48 bits, the same layout that MinImmutableListByteOffset
        // uses.
        return buffer.getLong(realIndex * 6) and 0xFFFF_FFFFFFFFL
    }
}
