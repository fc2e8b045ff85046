/*
 * Allocates variable-length segments as runs of consecutive fixed-size pages, with each run
 * starting with its page count written by a four-byte length operator. Callers only see the offset
 * just past that count, and resize and release read it back from four bytes before the offset.
 * Space comes from a free run of pages when metadata finds one, otherwise from pages appended at
 * the end, which may grow the resource and refresh the snapshot. Freed runs are only marked to be
 * released until gc.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

internal class MutableFixedSegmentSequenceContainer(
    private val metadata: FixedMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableFixedSegmentSequenceContainer {
    private val _lengthOperator: LengthOperator = LengthOperator.fourByteLengthOperator
    private var _buffer: IByteBuffer = res.contentBuffer
    private val _snapshotCreator: SnapshotCreator<ImmutableFixedSegmentSequenceContainer> =
        SnapshotCreator(::createImmutableContainer)


    override val updated: EventHandlerList<Any, EventArgs>
        get() = _snapshotCreator.updated

    private fun createImmutableContainer(): ImmutableFixedSegmentSequenceContainer {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableFixedSegmentSequenceContainer(immutableBuffer, _lengthOperator, metadata.pageByteSize)
    }

    override val immutableObject: ImmutableFixedSegmentSequenceContainer get() {
        return _snapshotCreator.immutableObject
    }

    override fun allot(byteSize: Long): Long {
        require(byteSize > 0) { "allot byte size ($byteSize) should be greater than zero." }
        // The page count must cover the payload plus the length prefix.
        val pageCount = 
            DefaultResizeStrategy.minPageCount(
                byteSize + _lengthOperator.byteSize, metadata.pageByteSize
            ).toIntNoNegative()
        var pageIndex = metadata.tryGetContinuousFreePage(pageCount)
        if (pageIndex >= 0) {
            metadata.setUsingPage(pageIndex, pageCount)
        } else {
            pageIndex = tryAddPage(pageCount)
            if (pageIndex < 0) return -1
        }
        val pageOffset = pageIndex * metadata.pageByteSize
        // the segment starts with its page count, the caller gets the offset just after it
        _lengthOperator.put(_buffer, pageOffset, pageCount.toLong())
        return pageOffset + _lengthOperator.byteSize
    }

    private fun tryAddPage(pageCount: Int): Int {
        val newSize: Long = (metadata.count + pageCount) * metadata.pageByteSize
        if (newSize > _buffer.capacity) {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            if (nextCapacity < 0) return -1
            _buffer = res.resize(nextCapacity)
            _snapshotCreator.update()
        }
        val newPageIndex = metadata.count
        metadata.count = metadata.count + pageCount
        return newPageIndex
    }

    override fun resize(oldByteOffset: Long, newByteSize: Long): Long {
        require(newByteSize > 0) { "resize new byte size ($newByteSize) should be greater than zero." }
        val oldPageOffset = oldByteOffset - _lengthOperator.byteSize
        // The count is read from the prefix that allot wrote just before the caller's offset.
        val oldPageCount = _lengthOperator[_buffer, oldPageOffset].toIntNoNegative()
        val newPageCount = 
            DefaultResizeStrategy.minPageCount(
                newByteSize + _lengthOperator.byteSize, metadata.pageByteSize
            ).toIntNoNegative()
        // Shrinking or keeping the size returns the same offset, and no pages are given back.
        if (oldPageCount >= newPageCount) return oldByteOffset
        val addPageCount = newPageCount - oldPageCount
        val oldPageIndex = (oldPageOffset / metadata.pageByteSize).toIntNoNegative()
        // This is the first page after the segment, which is where any in-place growth would go.
        val reUsingPageIndex = oldPageIndex + oldPageCount
        // try to grow in place: first at the end of the container, then into free pages right after the segment
        if (reUsingPageIndex >= metadata.count && tryAddPage(addPageCount) >= 0) {
            _lengthOperator.put(_buffer, oldPageOffset, newPageCount.toLong())
            return oldByteOffset
        }
        // This is reached when the segment is not last or appending failed, and it only works if
        // enough pages directly after the segment are free.
        if (metadata.isFreePage(reUsingPageIndex, addPageCount)) {
            metadata.setUsingPage(reUsingPageIndex, addPageCount)
            _lengthOperator.put(_buffer, oldPageOffset, newPageCount.toLong())
            return oldByteOffset
        }
        // Allocating a new run also writes the new page count before the new offset.
        val newByteOffset = allot(newByteSize)
        if (newByteOffset < 0) return -1
        _buffer.copy(
            newByteOffset, _buffer, oldByteOffset,
            oldPageCount * metadata.pageByteSize - _lengthOperator.byteSize
        )
        // The old pages are only marked, so they can be reused only after gc.
        metadata.toBeReleased(oldPageIndex, oldPageCount)
        return newByteOffset
    }

    override fun gc() {
        metadata.release()
    }

    /**
     * byteOffset must come from allot or resize, because the page count is read from the four
     * bytes before it.
     */
    fun release(byteOffset: Long) {
        val pageOffset = byteOffset - _lengthOperator.byteSize
        val pageCount = _lengthOperator[_buffer, pageOffset].toIntNoNegative()
        val pageIndex = (pageOffset / metadata.pageByteSize).toIntNoNegative()
        metadata.toBeReleased(pageIndex, pageCount)
    }
}
