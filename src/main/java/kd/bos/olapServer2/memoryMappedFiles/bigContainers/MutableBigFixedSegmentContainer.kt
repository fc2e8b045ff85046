/*
 * Spreads fixed-size segment allocation over a numbered series of files, one
 * MutableFixedSegmentContainer per file. It returns ByteOffset values that pack the file index
 * together with the offset inside that file. Construction opens every existing file and hands them
 * to a BigFileSegmentContainer, along with the opener used to add files later. Events, the
 * read-only view and gc are forwarded to that container.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableFixedSegmentContainer

class MutableBigFixedSegmentContainer private constructor(fileProvider: IBigListFileProvider, pageByteSize: Int)
  : IMutableFixedSegmentContainer {

    companion object {
        // head fields built for the most recently requested page size
        private var lastCache:FixedMetadata.FixedHeadFieldCollection? = null
        /**
         * The page size is 64*1024 Int slots per dimension, so dimensionCount 3 gives 65536*3*4 =
         * 786432 bytes. The product is Int arithmetic and wraps from dimensionCount 8192 upward.
         */
        fun createByDimensionCount(
            bufferProvider: IByteBufferProvider,
            rootPath: String,
            prefix: String,
            extension: String,
            dimensionCount:Int
        ):MutableBigFixedSegmentContainer
        {
            val container = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigFixedSegmentContainer(container, 64*1024*dimensionCount*Int.SIZE_BYTES)
        }

        fun createByPageByteSize(
            bufferProvider: IByteBufferProvider,
            rootPath: String,
            prefix: String,
            extension: String,
            pageByteSize: Int
        ):MutableBigFixedSegmentContainer
        {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigFixedSegmentContainer(fileProvider, pageByteSize)
        }

        /**
         * Only one collection is cached. A repeat of the previous page size returns the same
         * instance, while any other size builds a new one and replaces the cache.
         */
        internal fun createFixedHeadFields(pageByteSize: Int):FixedMetadata.FixedHeadFieldCollection
        {
            if(lastCache?.pageByteSize == pageByteSize) return lastCache!!
            val builder = HeadFieldCollectionBuilder.build("Acme Shrek OLAP Fixed Segment Sequence")
            val result = FixedMetadata.FixedHeadFieldCollection(builder, pageByteSize)
            lastCache = result
            return result
        }
    }

    private val _bigFileContainer:BigFileContainer<IImmutableSegmentContainer,MutableFixedSegmentContainer>
    init {
        // Each file's metadata is read from its head buffer using the page-size head fields. The
        // cast throws ClassCastException if create returns a resource that is not dynamic.
        fun getOrAddContainerCore(fileEntry:FileEntry):MutableFixedSegmentContainer
        {
            val headItems = createFixedHeadFields(pageByteSize)
            val res = fileProvider.create(fileEntry.name, false)
            val headBuffer = res.open(headItems)
            val metadata = FixedMetadata(headBuffer, headItems)
            return MutableFixedSegmentContainer(metadata,  res as IDynamicByteBufferResource)
        }
        // The array length is the last entry's index plus one, so the highest index must come
        // last. Indexes without a file stay null, and no files give an empty array.
        val fileEntries = fileProvider.files
        // each existing file is placed at the slot of its own file index
        val containers = fileEntries.lastOrNull()?.let{ f->
            val array = arrayOfNulls<MutableFixedSegmentContainer>(f.fileIndex.intIndex+1)
            for (fileEntry in fileEntries) {
                array[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry)
            }
            array
        } ?: emptyArray<MutableFixedSegmentContainer?>()
        _bigFileContainer = BigFileSegmentContainer(fileProvider, ::getOrAddContainerCore, containers)
    }

    override val updated: EventHandlerList<Any, EventArgs>
        get() = _bigFileContainer.updated

    override val immutableObject: IImmutableSegmentContainer
        get() = _bigFileContainer.immutableContainer

    /**
     * A negative per-file result means that file has no free segment. A new file is added only
     * after every file fails, and require throws if even a fresh file cannot allot.
     */
    override fun allot(): Long {
        for((index,c) in _bigFileContainer){
            val byteOffset = c.allot()
            if(byteOffset >= 0 ) return ByteOffset.create(FileIndex.create(index), byteOffset)
        }
        val (newFileIndex, newContainer) = _bigFileContainer.createContainer()
        val byteOffset = newContainer.allot()
        require(byteOffset >= 0)
        return ByteOffset.create(newFileIndex, byteOffset)
    }

    /**
     * The file index decoded from the packed offset must name a file the container already holds.
     */
    override fun release(byteOffset: Long) {
        val globalOffset = ByteOffset(byteOffset)
        val fileIndex = globalOffset.fileIndex
        val c = _bigFileContainer[fileIndex.intIndex]
        c.release(globalOffset.offset)
    }

    override fun gc() {
        _bigFileContainer.gc()
    }

}
