/*
 * Spreads variable-size allocations over a numbered series of files, one
 * MutableFixedSegmentSequenceContainer per file. It returns ByteOffset values that pack the file
 * index with the in-file offset. Construction opens every existing file with one shared set of
 * head fields and hands them, with the opener, to a BigFileSegmentContainer. resize builds on
 * allot and release, so a region can move between files.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableFixedSegmentSequenceContainer

class MutableBigFixedSegmentSequenceContainer(fileProvider: IBigListFileProvider, private val headItems: FixedMetadata.FixedHeadFieldCollection)
  : IMutableFixedSegmentSequenceContainer {

    companion object {
        /**
         * When no head fields are given, the defaults are
         * FixedMetadata.defaultFixedSequenceHeadItems.
         */
        @JvmStatic
        fun createContainer(
            bufferProvider: IByteBufferProvider,
            rootPath: String,
            prefix: String,
            extension: String,
            headItems:FixedMetadata.FixedHeadFieldCollection = FixedMetadata.defaultFixedSequenceHeadItems
        ): MutableBigFixedSegmentSequenceContainer
        {
            val container = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigFixedSegmentSequenceContainer(container, headItems)
        }
    }

    private val bigFileContainer:BigFileContainer<IImmutableSegmentContainer, MutableFixedSegmentSequenceContainer>
    init {
        // BigFileSegmentContainer also calls this opener for files it creates, so new files get
        // the same head layout as existing ones.
        fun getOrAddContainerCore(fileEntry:FileEntry):MutableFixedSegmentSequenceContainer
        {
            val res = fileProvider.create(fileEntry.name, false)
            val headBuffer = res.open(headItems)
            val metadata = FixedMetadata(headBuffer, headItems)
            return MutableFixedSegmentSequenceContainer(metadata,  res as IDynamicByteBufferResource)
        }
        // The array is sized from the last entry's index plus one, which expects the highest index
        // last. Gaps stay null, and no files give an empty array.
        val fileEntries = fileProvider.files
        // each existing file is placed at the slot of its own file index
        val containers = fileEntries.lastOrNull()?.let{ f->
            val array = arrayOfNulls<MutableFixedSegmentSequenceContainer>(f.fileIndex.intIndex+1)
            for (fileEntry in fileEntries) {
                array[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry)
            }
            array
        } ?: emptyArray<MutableFixedSegmentSequenceContainer?>()
        bigFileContainer = BigFileSegmentContainer(fileProvider, ::getOrAddContainerCore, containers)
    }

    override val updated: EventHandlerList<Any, EventArgs>
        get() = bigFileContainer.updated

    override val immutableObject: IImmutableSegmentContainer
        get() = bigFileContainer.immutableContainer

    /**
     * A negative per-file result means the size does not fit in that file. The scan that follows
     * visits the last file again. If a fresh file cannot take the size either, require throws with
     * that size in the message.
     */
    override fun allot(byteSize: Long): Long {
        // try the last file first, then every file, then a new file
        val last = bigFileContainer.lastContainer
        if( last != null ) {
            val (lastFileIndex, lastContainer) = last
            val byteOffset = lastContainer.allot(byteSize)
            if(byteOffset >= 0) return ByteOffset.create(FileIndex.create(lastFileIndex),byteOffset)
        }
        for((fileIndex,c) in bigFileContainer){
            val byteOffset = c.allot(byteSize)
            if(byteOffset >= 0) return ByteOffset.create(FileIndex.create(fileIndex),byteOffset)
        }
        val (newFileIndex, newContainer) = bigFileContainer.createContainer()
        val byteOffset = newContainer.allot(byteSize)
        require(byteOffset >= 0) { "could not allot byteSize: ${byteSize}!" }
        return ByteOffset.create(newFileIndex, byteOffset)

    }

    /**
     * The region is first grown or shrunk in place within its own file. Only a negative result
     * causes a move, and allot may then choose any file, including the current one.
     */
    override fun resize(oldByteOffset: Long, newByteSize: Long): Long {
        val globalOffset = ByteOffset(oldByteOffset)
        val curFileIndex = globalOffset.fileIndex
        val curFileByteOffset = globalOffset.offset
        val curContainer = bigFileContainer[curFileIndex.intIndex]
        val curFileNewByteOffset = curContainer.resize(curFileByteOffset,newByteSize)
        if(curFileNewByteOffset >= 0) return ByteOffset.create(curFileIndex,curFileNewByteOffset)
        val newGlobalByteOffset = allot(newByteSize)
        val newFileIndex = ByteOffset(newGlobalByteOffset).fileIndex
        val newFileByteOffset = ByteOffset(newGlobalByteOffset).offset
        val newContainer = bigFileContainer[newFileIndex.intIndex]
        val newBuffer = newContainer.immutableObject.getBuffer(newFileByteOffset)
        val oldBuffer = curContainer.immutableObject.getBuffer(curFileByteOffset)
        // Old bytes are copied to the start of the new region before the old region is released,
        // so the source is still allotted while it is read.
        newBuffer.copy(0,oldBuffer)
        curContainer.release(curFileByteOffset)
        // The caller must replace its stored offset with this one, because the old offset has been
        // released.
        return newGlobalByteOffset
    }

    override fun gc() {
        bigFileContainer.gc()
    }
}
