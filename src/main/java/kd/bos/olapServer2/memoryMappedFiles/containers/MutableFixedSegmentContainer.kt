/*
 * Hands out fixed-size pages from a growable byte buffer resource and keeps a read-only snapshot
 * of that buffer for readers. FixedMetadata holds the page count and the free and used page state.
 * allot first reuses a free page, otherwise it appends one and grows the resource through
 * DefaultResizeStrategy when needed. release only marks a page, and the page is not reused until
 * gc calls metadata.release.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

internal class MutableFixedSegmentContainer(private val metadata: FixedMetadata, private val res: IDynamicByteBufferResource) :
    IMutableFixedSegmentContainer {
    /**
     * This is replaced whenever the resource is resized, and snapshots slice whatever buffer it
     * holds at that moment.
     */
    private var _buffer: IByteBuffer = res.contentBuffer
    /**
     * This must be declared after _buffer, because the creator runs once during construction and
     * slices _buffer.
     */
    private val _snapshotCreator: SnapshotCreator<ImmutableFixedSegmentContainer> =
        SnapshotCreator(::createImmutableContainer)

    private fun createImmutableContainer(): ImmutableFixedSegmentContainer {
        val immutableBuffer = _buffer.sliceAll()
        return ImmutableFixedSegmentContainer(immutableBuffer, metadata.pageByteSize)
    }


    override val updated: EventHandlerList<Any, EventArgs>
        get() = _snapshotCreator.updated

    override val immutableObject: ImmutableFixedSegmentContainer get() {
        return _snapshotCreator.immutableObject
    }

    override fun allot(): Long {
        var pageIndex = metadata.tryGetAFreePage()
        if (pageIndex >= 0) {
            metadata.setUsingPage(pageIndex, 1)
        } else {
            pageIndex = tryAddPage()
            if (pageIndex < 0) return -1
        }
        // Offsets are page-aligned, for example page index 3 with 64-byte pages gives offset 192.
        return pageIndex * metadata.pageByteSize
    }

    private fun tryAddPage(): Int {
        // Example: with 10 pages of 4096 bytes, adding one needs 45056 bytes, and the buffer is
        // grown only if its capacity is smaller.
        val newSize: Long = (metadata.count + 1) * metadata.pageByteSize
        if (newSize > _buffer.capacity) {
            val nextCapacity = DefaultResizeStrategy.getNextCapacity(metadata.headSize, newSize)
            if (nextCapacity < 0) return -1
            _buffer = res.resize(nextCapacity)
            // This runs after _buffer is reassigned, so the new snapshot slices the resized
            // buffer.
            _snapshotCreator.update()
        }
        val newPageIndex = metadata.count
        metadata.count = metadata.count + 1
        return newPageIndex
    }

    override fun release(byteOffset: Long) {
        // The offset must be one returned by allot, so that the division lands on that page's
        // index.
        val pageIndex = byteOffset / metadata.pageByteSize
        metadata.toBeReleased(pageIndex.toIntNoNegative(), 1)
    }

    override fun gc() {
        metadata.release()
    }
}
