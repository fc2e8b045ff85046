/*
 * Combines a dynamic byte-buffer resource with a snapshot source whose immutable view is one
 * IByteBuffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

interface IMutableFullSegmentContainer : IDynamicByteBufferResource, ISnapshotSource<IByteBuffer> {
}
