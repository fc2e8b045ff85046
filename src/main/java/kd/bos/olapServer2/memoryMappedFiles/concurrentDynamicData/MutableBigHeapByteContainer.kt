/*
 * Stores byte blobs across a set of files managed by a big-file container, and hands out one long
 * address per blob that joins the file index with the offset inside that file. Adding fills the
 * last file first, then tries each file in turn, and only then creates a new one. Each file is
 * built by a factory that attaches heap metadata either to the data file itself or to a separate
 * header file. Removal goes to the file that owns the address, and gc is delegated to the
 * container.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.EmptyHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigFileContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.IBigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableBigHeapByteContainer(
    private val fileProvider: IBigListFileProvider,
    private val directGC: Boolean
) :
    IMutableHeapByteContainer {

    override val updated: EventHandlerList<Any, EventArgs> get() = _bigFileContainer.updated

    override val immutableObject get() = _bigFileContainer.immutableContainer

    /**
     * The factory builds one MutableHeapByteContainer for each file entry the provider creates.
     */
    private val _bigFileContainer: BigFileContainer<IImmutableHeapByteContainer, MutableHeapByteContainer> =
        BigFileHeapByteContainer.create(fileProvider) { fileEntry ->
            val headFieldCollection = HeadFieldCollectionBuilder.build("Kingdee Shrek OLAP Heap Byte")
            val headItems = HeapByteMetadata.HeapByteHeadFieldCollection(headFieldCollection)
            val resource = fileProvider.create(fileEntry.name, false)
            val content: MutableHeapByteContainer
            // With directGC the header lives in a second resource named after the file plus
            // "head", and the data resource is opened with no head fields; otherwise the header is
            // opened inside the data resource.
            if (directGC) {
                val headResource = fileProvider.create(fileEntry.name + "head", false)
                val headBuffer = headResource.open(headItems)
                val metadata = HeapByteMetadata(headBuffer, headItems, directGC)
                resource.open(EmptyHeadFieldCollection)

                content = MutableHeapByteContainer(metadata, resource as IDynamicByteBufferResource)
            } else {
                val headBuffer = resource.open(headItems)
                val metadata = HeapByteMetadata(headBuffer, headItems, directGC)
                content = MutableHeapByteContainer(metadata, resource as IDynamicByteBufferResource)
            }
            content
        }


    companion object {

        @JvmStatic
        fun createContainer(
            bufferProvider: IByteBufferProvider,
            rootPath: String,
            prefix: String,
            extension: String,
            directGC: Boolean
        ): MutableBigHeapByteContainer {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)

            return MutableBigHeapByteContainer(fileProvider, directGC)
        }
    }

    /**
     * A negative offset from a per-file add means that file has no room, so the search moves on.
     */
    override fun add(newValue: ByteArray, newLength: Int): Long {
        val pair = _bigFileContainer.lastContainer
        if (pair != null) {
            val lastFileIndex = pair.component1()
            val lastContainer = pair.component2()
            val byteOffset = lastContainer.add(newValue, newLength)
            if (byteOffset >= 0) {
                return ByteOffset.create(FileIndex.create(lastFileIndex), byteOffset)
            }
        }
        // Walks every file, the last one included, before growing.
        for ((fileIndex, container) in _bigFileContainer) {
            val byteOffset = container.add(newValue, newLength)
            if (byteOffset >= 0) {
                return ByteOffset.create(FileIndex.create(fileIndex), byteOffset)
            }
        }
        val (newFileIndex, newContainer) = _bigFileContainer.createContainer()
        val byteOffset = newContainer.add(newValue, newLength)
        // If even a fresh file cannot take the blob, require raises IllegalArgumentException with
        // the requested length.
        require(byteOffset >= 0) { "could not allot byteSize: $newLength!" }
        return ByteOffset.create(newFileIndex, byteOffset)
    }


    /**
     * Splits the global address back into file index and in-file offset, so the value passed in
     * must be one that add returned.
     */
    override fun remove(byteOffset: Long, length: Int) {
        val globalByteOffset = ByteOffset(byteOffset)
        val fileIndex = globalByteOffset.fileIndex.intIndex
        val mutableHeapByteContainer = _bigFileContainer[fileIndex]
        mutableHeapByteContainer.remove(globalByteOffset.offset, length)
    }

    override fun gc() {
        _bigFileContainer.gc()
    }
}
