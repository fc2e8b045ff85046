/*
 * Presents a byte space spread over a chain of backing files as one growable buffer. Growth goes
 * through resize, which fills the last file up to FileSize before starting another, and each new
 * file is announced through the shared updated event. Readers get the combined view from
 * immutableObject, which the inner BigFullSegmentContainer builds from its container snapshot. The
 * files themselves are made by the factory lambda set up in init.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.memoryMappedFiles.EmptyHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableFullSegmentContainer

class MutableBigFullSegmentContainer(private val fileProvider: IBigListFileProvider) : IMutableFullSegmentContainer {
    private val _bigFileContainer: BigFullSegmentContainer

    override val updated get() = _bigFileContainer.updated

    override val immutableObject get() = _bigFileContainer.immutableContainer

    override val contentBuffer: IByteBuffer
        get() = immutableObject


    /**
     * Returns the combined buffer unchanged when it already holds minSize bytes. Otherwise it
     * grows the files until the summed capacity reaches minSize, then returns a freshly combined
     * buffer. Example with 4 GiB files: one file of 3 GiB and a minSize of 6 GiB fills that file
     * to 4 GiB and adds a second file; if that file starts empty, it is resized to 2 GiB.
     */
    override fun resize(minSize: Long): IByteBuffer {
        val currentByteBuffer = immutableObject
        var currentCapacity = currentByteBuffer.capacity
        if (currentCapacity >= minSize) {
            return currentByteBuffer
        }


        // With no file yet, the first one is created here, so the loop always has a last container
        // to grow.
        var lastContainer = (_bigFileContainer.lastContainer
                ?: _bigFileContainer.createContainer().also {
                    updated(this@MutableBigFullSegmentContainer, EventArgs.Default)
                }).second

        while (currentCapacity < minSize) {
            val addSize: Long = minSize - currentCapacity
            val lastCapacity = lastContainer.contentBuffer.capacity
            // Room left in the last file before it reaches FileSize.
            val lastAddSize = FileSize - lastCapacity
            if (addSize > lastAddSize) {
                // fill the last file up to its maximum size and continue in a new file
                val lastBuffer = lastContainer.resize(FileSize)
                require(lastBuffer.capacity == FileSize)
                lastContainer = _bigFileContainer.createContainer().also {
                    updated(this@MutableBigFullSegmentContainer, EventArgs.Default)
                }.second
                // Only the bytes just added to the full file are counted; the new file's own
                // capacity is handled by the next pass of the loop.
                currentCapacity += lastAddSize
            } else {
                // The shortfall fits in the last file, so that file is grown by exactly the
                // missing amount, which ends the loop.
                val calcSize = lastCapacity + addSize
                val lastBuffer = lastContainer.resize(calcSize)
                currentCapacity += lastBuffer.capacity
            }
        }
        // Read again because the set of files and their sizes have changed, so the earlier
        // currentByteBuffer no longer reflects them.
        return immutableObject
    }

    companion object {
        // maximum byte size of a single backing file (4 GiB)
        private const val FileSize: Long = 4294967296L

        @JvmStatic
        fun createContainer(bufferProvider: IByteBufferProvider, rootPath: String, prefix: String, extension: String): MutableBigFullSegmentContainer {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigFullSegmentContainer(fileProvider)
        }
    }

    /**
     * Holds the per-file containers and joins them into a single read view.
     */
    private class BigFullSegmentContainer(fileProvider: IBigListFileProvider, getOrAddContainerCore: (FileEntry) -> IMutableFullSegmentContainer, containers: Array<IMutableFullSegmentContainer>) : BigFileContainer<IByteBuffer, IMutableFullSegmentContainer>(fileProvider, getOrAddContainerCore, containers) {
        companion object {
            fun create(fileProvider: IBigListFileProvider, getOrAddContainerCore: (FileEntry) -> IMutableFullSegmentContainer): BigFullSegmentContainer {
                return BigFileContainer.create(fileProvider, { containers -> BigFullSegmentContainer(fileProvider, getOrAddContainerCore, containers) }, getOrAddContainerCore)
            }
        }
        /**
         * A single file is exposed directly without wrapping. Several files are joined in snapshot
         * order into a BigDynamicByteBuffer, with each slot filled at the iterator's index.
         */
        override fun createImmutableContainer(): IByteBuffer {
            val iterator = containerSnapshot
            return when (iterator.size) {
                0 -> EmptyByteBuffer
                1 -> {
                    iterator.next()
                    iterator.current.immutableObject
                }
                else -> {
                    val immutableContainers = arrayOfNulls<IByteBuffer>(iterator.size)
                    while (iterator.next()) {
                        immutableContainers[iterator.index] = iterator.current.immutableObject
                    }
                    BigDynamicByteBuffer(immutableContainers.requireNoNulls())
                }
            }
        }
    }

    /**
     * Factory for each file entry: it opens the file's resource with no head fields and wraps it
     * as a full segment container.
     */
    init {
        _bigFileContainer = BigFullSegmentContainer.create(this.fileProvider, { fileEntry: FileEntry ->
            MutableFullSegmentContainer(this.fileProvider.create(fileEntry.name, false).also { it.open(EmptyHeadFieldCollection) } as IDynamicByteBufferResource)
        })
    }
}
