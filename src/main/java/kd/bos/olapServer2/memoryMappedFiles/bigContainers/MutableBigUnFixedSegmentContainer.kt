/*
 * Hands out byte ranges for variable-size segments across a chain of backing files. Each returned
 * position packs a file index together with an offset inside that file. allot tries the last file
 * first and opens a new file when the last one reports no room. The two factories differ only in
 * the head fields and segment size limit that the init lambda applies to every file it opens.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.UnFixedMetadata

class MutableBigUnFixedSegmentContainer(private val fileProvider: IBigListFileProvider, headItems: UnFixedMetadata.UnFixedHeadFieldCollection, segmentMaxByteSize: Int) : IMutableUnFixedSegmentContainer {
    private val _bigFileContainer: BigFileContainer<IImmutableSegmentContainer, MutableUnFixedSegmentContainer>

    override val updated get() = _bigFileContainer.updated

    override val immutableObject get() = _bigFileContainer.immutableContainer

    /**
     * A negative offset from a file's allot means that file lacks room; the request then moves to
     * a new file, so one range never spans two files.
     */
    override fun allot(byteSize: Long): Long {
        val pair = _bigFileContainer.lastContainer
        if (pair != null) {
            val lastFileIndex = pair.first
            val lastContainer = pair.second
            val byteOffset = lastContainer.allot(byteSize)
            if (byteOffset >= 0) {
                // Packs the last file's index and the offset within that file into one Long.
                return ByteOffset.create(FileIndex.create(lastFileIndex), byteOffset)
            }
        }
        // the last file has no room left, continue in a new file
        val (newFileIndex, newContainer) = _bigFileContainer.createContainer()
        val byteOffset = newContainer.allot(byteSize)
        // If even a fresh file cannot take byteSize, this fails with IllegalArgumentException
        // instead of creating further files.
        require(byteOffset >= 0) { "could not allot byteSize: $byteSize!" }
        return ByteOffset.create(newFileIndex, byteOffset)
    }

    companion object {
        @JvmStatic
        fun createMainZipDataContainer(bufferProvider: IByteBufferProvider, rootPath: String, prefix: String, extension: String): MutableBigUnFixedSegmentContainer {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            // Main data files use the main head fields and the larger segment size limit.
            return MutableBigUnFixedSegmentContainer(fileProvider, UnFixedMetadata.mainDataUnFixedHeadItems, 262145)
        }

        @JvmStatic
        fun createIndexDataContainer(bufferProvider: IByteBufferProvider, rootPath: String, prefix: String, extension: String): MutableBigUnFixedSegmentContainer {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            // Index files use the index head fields and a smaller segment size limit.
            return MutableBigUnFixedSegmentContainer(fileProvider, UnFixedMetadata.indexUnFixedHeadItems, 2049)
        }
    }

    init {
        // Each file's resource is opened with headItems, and the returned head buffer, together
        // with segmentMaxByteSize, backs that file's UnFixedMetadata.
        _bigFileContainer = BigFileSegmentContainer.create(this.fileProvider, { fileEntry: FileEntry ->
            val res: IByteBufferResource = this.fileProvider.create(fileEntry.name, false)
            val headBuffer = res.open(headItems)
            return@create MutableUnFixedSegmentContainer(UnFixedMetadata(headBuffer, headItems, segmentMaxByteSize), res as IDynamicByteBufferResource)
        })
    }
}
