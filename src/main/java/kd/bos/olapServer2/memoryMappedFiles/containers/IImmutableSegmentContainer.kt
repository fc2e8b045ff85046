/*
 * Read side of the segment containers: it maps a byte offset to a buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

public interface IImmutableSegmentContainer {
    public fun getBuffer(byteOffset: Long): IByteBuffer;
}
