/*
 * A read-only view over variable-size segments, each preceded by its byte length. getBuffer reads
 * that prefix just before byteOffset and slices exactly that many bytes.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

public class ImmutableUnFixedSegmentContainer(private val buffer: IByteBuffer,
                                              private val lengthOperator: LengthOperator) : IImmutableSegmentContainer {

    override fun getBuffer(byteOffset: Long): IByteBuffer {
        val byteSize = lengthOperator.get(buffer, byteOffset - lengthOperator.byteSize)
        return buffer.slice(byteOffset, byteSize)
    }
}
