/*
 * Extends the 6-byte offset list with appending: add grows the content buffer through the resource
 * when needed, writes the value and bumps the in-memory count. The count reaches metadata only on
 * flush, so metadata reports the old count until flush is called.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

/**
 * 段的字节偏移列表（可追加），元素个数在flush时写入元数据
 */
class MinMutableListByteOffset(metadata: IListMetadata, res: IDynamicByteBufferResource) :
    MinImmutableListByteOffset(metadata, res), IMutableListLong, Flushable {

    override fun add(value: Long): Long {
        // Accepts only values in [0, 2^48); anything wider would be cut off by the mask on read.
        require(value >= 0L && (value and ValueMask.inv()) == 0L)
        val index: Long = _count
        // 每个元素6字节，多留2字节使最后一个元素按8字节写入时不越界
        val minSize = (index + 1L) * ElementByteSize + 2
        if (buffer.capacity < minSize) {
            // resize can hand back a different buffer object, so the field is reassigned and later
            // reads use the new one.
            buffer = res.resize(minSize)
        }
        // The 8-byte write also touches the next slot's first 2 bytes, which is harmless because
        // appends always move forward; for example, index 3 needs capacity 26 and writes bytes 18
        // to 25.
        buffer.putLong(index * ElementByteSize, value)
        _count = index + 1
        return index
    }

    override fun flush() {
        metadata.count = _count
    }
}
