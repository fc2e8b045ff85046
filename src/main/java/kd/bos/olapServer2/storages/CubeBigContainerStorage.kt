/*
 * Builds each kind of cube container through one buffer provider, picking the container class and
 * the folder, base name and extension of its files. Every container except measures lives in the
 * root folder, which the constructor creates. Each measure gets its own folder named after its
 * UUID, holding a key container and a heap data container.
 */
package kd.bos.olapServer2.storages

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer

class CubeBigContainerStorage(private val bufferProvider: IByteBufferProvider) {
    init {
        // Creates the root folder, relative path "", before any factory method runs. Every
        // container below except measures is placed there.
        bufferProvider.createFolder("")
    }


    /**
     * The dimension count becomes part of the extension, so a cube with 3 dimensions uses "key3".
     * Cubes with different counts therefore never share these files.
     */
    fun createMainUnzipKeyContainer(dimensionCount: Int): IMutableFullSegmentContainer =  MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "mainUnzip", "key$dimensionCount")

    /**
     * The count is used twice: it is written into the extension, as "dat3" for 3 dimensions, and
     * it is also passed to the factory.
     */
    fun createMainUnzipDataContainer(dimensionCount: Int): IMutableFixedSegmentContainer =  MutableBigFixedSegmentContainer.createByDimensionCount(bufferProvider, "", "mainUnzip","dat$dimensionCount", dimensionCount)

    fun createMainZipKeyContainer(): IMutableFixedSegmentSequenceContainer =  MutableBigFixedSegmentSequenceContainer.createContainer(bufferProvider, "", "main", "key")

    fun createMainZipDataContainer(): IMutableUnFixedSegmentContainer = MutableBigUnFixedSegmentContainer.createMainZipDataContainer(bufferProvider, "", "main", "dat")

    /**
     * Unlike the main zip key container, this one is given FixedMetadata.minSegmentInfoHeadItems
     * as its head layout.
     */
    fun createIndexKeyContainer(): IMutableFixedSegmentSequenceContainer = MutableBigFixedSegmentSequenceContainer.createContainer(bufferProvider, "", "index", "key", FixedMetadata.minSegmentInfoHeadItems)

    fun createIndexDataContainer(): IMutableUnFixedSegmentContainer = MutableBigUnFixedSegmentContainer.createIndexDataContainer(bufferProvider, "", "index", "dat")

    fun createBucketsContainer(): IMutableFullSegmentContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "buckets", "dat")

    fun createEntitiesContainer(): IMutableFullSegmentContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "entities", "dat")


    /**
     * UUID.toString gives the canonical hyphenated form, which becomes the folder name. The folder
     * is created before both containers that live in it. CubeBigContainerResource calls this at
     * most once per UUID through its lazy cache.
     */
    fun createMeasureContainer(uuid: UUID):Pair< IMutableFullSegmentContainer, IMutableHeapByteContainer> {
        val measureRelativePath= uuid.toString()
        bufferProvider.createFolder(measureRelativePath)
        val indexContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider,measureRelativePath, "measure", "key")
        val heapContainer = MutableBigHeapByteContainer.createContainer(bufferProvider,measureRelativePath, "measure", "dat", false)
        return Pair(indexContainer,heapContainer)
    }
}
