/*
 * A read-only view over runs of pages, where each run's page count is stored as a prefix just
 * before the offset handed to getBuffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

public open class ImmutableFixedSegmentSequenceContainer(private val buffer: IByteBuffer,
                                                         private val lengthOperator: LengthOperator,
                                                         private val pageByteSize: Long) : IImmutableSegmentContainer {
    /**
     * The slice excludes the prefix. For example, 3 pages of 16384 bytes with a 4-byte prefix give
     * 49148 bytes.
     */
    override fun getBuffer(byteOffset: Long): IByteBuffer {
        val pageCount = lengthOperator.get(buffer, byteOffset - lengthOperator.byteSize)
        return buffer.slice(byteOffset, pageCount * pageByteSize - lengthOperator.byteSize)
    }
}
