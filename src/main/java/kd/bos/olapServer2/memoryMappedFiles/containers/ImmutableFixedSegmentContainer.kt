/*
 * A read-only view where every segment is exactly one page: getBuffer slices pageByteSize bytes
 * starting at the given byte offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

public open class ImmutableFixedSegmentContainer(private val buffer: IByteBuffer, private val pageByteSize: Long) : IImmutableSegmentContainer {
    override fun getBuffer(byteOffset: Long): IByteBuffer {
        return buffer.slice(byteOffset, pageByteSize);
    }
}
