/*
 * Reads a table of 12-byte records, each a 4-byte segment index followed by an 8-byte packed
 * segment info. The inherited sorted search looks records up by segment index, so the records must
 * be in ascending segment-index order.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

internal class ImmutableListSegmentInfo(metadata:IListMetadata, private val res:IDynamicByteBufferResource) : AbstractSortedArray(metadata.count), IImmutableListSegmentInfo {

    override val binarySearchThreshold :Long
        get() = 5

    private val _buffer :IByteBuffer = res.contentBuffer

    override fun getIndex(i: Long) = getSegmentIndex(i)


    override fun getSegmentIndex(index:Long  ): Long {
        // Record i starts at byte i*12; record 2, for example, starts at byte 24, with its info at
        // byte 28.
        return _buffer.getInt(index * 12).toLong()
    }

    override fun getSegmentInfo(index:Long  ): Long {
        return _buffer.getLong(index * 12 + 4)
    }
}
