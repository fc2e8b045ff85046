/*
 * Keeps a resource's content in a segment of a shared container, located by an offset that the
 * metadata also holds. An offset of -1 means no segment yet, so the content reads as the empty
 * buffer. Growing allocates a segment or resizes the current one, and writes the new offset back
 * to the metadata so later readers find it.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer

/// <summary>
/// 表示一个动态容器类型的ByteBuffer资源
/// </summary>
class ContainerByteBufferResource(private val containers: IMutableFixedSegmentSequenceContainer, private val metadata: IOffsetMetadata) : IDynamicByteBufferResource {
    override val contentBuffer: IByteBuffer get() {
        return mapContentBuffer(0)
    }

    private fun mapContentBuffer(minSize: Long): IByteBuffer {
        var contentBuffer = _contentBuffer
        if (contentBuffer != null) {
            return getOrResize(contentBuffer, minSize)
        }

        val currentBuffer = if (_offset == -1L) EmptyByteBuffer else containers.immutableObject.getBuffer(_offset)

        contentBuffer = currentBuffer
        _contentBuffer = contentBuffer
        return getOrResize(contentBuffer, minSize)
    }

    /**
     * Read from the metadata at construction; -1 marks that nothing is allocated.
     */
    private var _offset = metadata.offset
    private var _contentBuffer: IByteBuffer? = null

    private fun getOrResize(oldBuffer: IByteBuffer, minSize: Long): IByteBuffer {
        if (oldBuffer.capacity >= minSize) {
            return oldBuffer
        }

        // A new segment is allocated only when a size above the current capacity is requested;
        // contentBuffer passes 0, so it maps the current buffer without allocating.
        val newOffset =
                if (oldBuffer == EmptyByteBuffer)

                    containers.allot(minSize)
                else
                    containers.resize(_offset, minSize)

        _offset = newOffset
        metadata.offset = newOffset

        val buffer = this.containers.immutableObject.getBuffer(newOffset)
        _contentBuffer = buffer
        return buffer
    }

    override fun resize(minSize: Long): IByteBuffer {
        return mapContentBuffer(minSize)
    }
}
