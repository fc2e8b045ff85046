/*
 * Appends variable-length segments one after another into a growable resource, with the end of the
 * used area kept in UnFixedMetadata.size. Each segment is prefixed with its byte length, and the
 * width of that prefix is chosen from the maximum segment size. Segments are never freed or
 * reused. When an append does not fit, the buffer is grown through DefaultResizeStrategy and the
 * snapshot is rebuilt so that readers see the new buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

internal class MutableUnFixedSegmentContainer(
    private val metadata: UnFixedMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableUnFixedSegmentContainer {
    private val _lengthOperator: LengthOperator = LengthOperator.create(metadata.segmentMaxByteSize)
    private var _buffer: IByteBuffer = res.contentBuffer
    private val _snapshotCreator: SnapshotCreator<ImmutableUnFixedSegmentContainer> =
        SnapshotCreator(::createImmutableContainer)

    private fun createImmutableContainer(): ImmutableUnFixedSegmentContainer {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableUnFixedSegmentContainer(immutableBuffer, _lengthOperator)
    }


    override val updated: EventHandlerList<Any, EventArgs>
        get() = _snapshotCreator.updated

    override val immutableObject: ImmutableUnFixedSegmentContainer get() {
        return _snapshotCreator.immutableObject
    }

    override fun allot(byteSize: Long): Long {
        // Sizes from 1 up to segmentMaxByteSize are accepted, so the length always fits the
        // prefix.
        require(!(byteSize < 1 || byteSize > metadata.segmentMaxByteSize)) { "$byteSize not in 1..${metadata.segmentMaxByteSize}!" }
        val oldSize = metadata.size
        // Example with a 4-byte prefix: size 100 and byteSize 10 give a new size of 114 and a
        // returned offset of 104.
        val newSize = oldSize + _lengthOperator.byteSize + byteSize
        if (newSize > _buffer.capacity) {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            // Returning here leaves metadata.size unchanged, so a failed allot adds nothing.
            if (nextCapacity < 0) return -1
            _buffer = res.resize(nextCapacity)
            _snapshotCreator.update()
        }
        // segments are appended, each prefixed with its byte length
        _lengthOperator.put(_buffer, oldSize, byteSize)
        metadata.size = newSize
        return oldSize + _lengthOperator.byteSize
    }
}
