/*
 * Opens the memory-mapped containers that hold one cube, all through one buffer provider. A
 * control file's head buffer holds the cube's main metadata and the offsets of a UUID dictionary,
 * which is built on one shared sequence container. Fixed containers are made in the constructor
 * through CubeBigContainerStorage. Measure and single bitmap containers are made on first request
 * and cached in concurrent maps keyed by UUID or name. The gc methods run gc on groups of
 * containers, and close runs all of them, flushes the UUID map, then closes the provider.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.LargeSegmentMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.OffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.uuidDictionary.MutableListUUIDEntry
import kd.bos.olapServer2.memoryMappedFiles.uuidDictionary.MutableMapUUID

/**
 * dimensionCount reaches only the two main unzip containers, where it becomes part of their file
 * extensions.
 */
class CubeBigContainerResource(val bufferProvider: IByteBufferProvider, val dimensionCount: Int) : Closeable {
    /**
     * Must be the first field, because its constructor creates the root folder and the container
     * fields below are initialized in declaration order through it.
     */
    private val storage = CubeBigContainerStorage(bufferProvider)


    val mainUnzipKeyContainer = storage.createMainUnzipKeyContainer(dimensionCount)
    val mainUnzipDataContainer = storage.createMainUnzipDataContainer(dimensionCount)
    val mainZipKeyContainer = storage.createMainZipKeyContainer()
    val mainZipDataContainer = storage.createMainZipDataContainer()
    val indexKeyContainer = storage.createIndexKeyContainer()
    val indexDataContainer = storage.createIndexDataContainer()


    val bucketsContainer = storage.createBucketsContainer()
    val entitiesContainer = storage.createEntitiesContainer()
    /**
     * Holds both the bucket array and the entry list of the UUID dictionary, each at its own byte
     * offset. Both offsets are stored in the control head.
     */
    private val uuidMapContainer = MutableBigFixedSegmentSequenceContainer.createContainer(bufferProvider, "", "objectEntry", "map")

    val controlHeadBuffer: IByteBuffer
    val cubeMainMetadata: CubeMainMetadata
    val mainUnzipKeyMetadata: LargeSegmentMetadata
    internal val uuidMap: MetadataDataEntryMap

    init {
        // The control head is opened once, with the cubeControlItems layout. Every metadata object
        // below reads its fields from this same buffer, so it must exist before them.
        val controlResource = bufferProvider.create(Paths.get("control.dat").toString(), false)
        controlHeadBuffer = controlResource.open(CubeMainMetadata.cubeControlItems)
        cubeMainMetadata = CubeMainMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.mainFields)
        //建立uuid字典
        val bucketMetadata = ArrayMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataBucketFields)
        val bucketByteOffsetMetadata = OffsetMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataBucketByteOffsetField)
        // Wraps the shared container so that the bucket array sees only its own region, starting
        // at the offset read from the control head.
        val bucketRes = ContainerByteBufferResource(uuidMapContainer, bucketByteOffsetMetadata)
        val bucket = MutableArrayLong(bucketMetadata, bucketRes)

        val entryMetadata = ListMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataEntryFields)
        val entryByteOffsetMetadata = OffsetMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataEntryByteOffsetField)
        val entryRes = ContainerByteBufferResource(uuidMapContainer, entryByteOffsetMetadata)
        val entry = MutableListUUIDEntry(entryMetadata, entryRes)

        mainUnzipKeyMetadata = LargeSegmentMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.unzipSegmentIndexesListMetadataField)
        // Joins the bucket array and the entry list into one UUID map. close flushes it before the
        // provider is closed.
        uuidMap = MetadataDataEntryMap(MutableMapUUID(bucket, entry))
    }






    /**
     * get measure data container
     */
    private val measureMap = ConcurrentHashMap<UUID, Lazy<Pair<IMutableFullSegmentContainer, IMutableHeapByteContainer>>>()
    /**
     * The map stores Lazy wrappers, not containers. If two threads race on a new UUID, putIfAbsent
     * keeps the first wrapper and the loser's wrapper is dropped unevaluated. Because Kotlin's
     * default lazy is synchronized, createMeasureContainer runs once per UUID.
     */
    fun getMeasureContainer(uuid: UUID): Pair<IMutableFullSegmentContainer, IMutableHeapByteContainer> {
        val lazyObj = measureMap[uuid] ?: lazy {
            storage.createMeasureContainer(uuid)
        }.let { default ->
            measureMap.putIfAbsent(uuid, default) ?: default
        }
        return lazyObj.value
    }


    private val singleBitmapMap = ConcurrentHashMap<String, SingleBitmapContainer>()

        /**
         * 如果不存在，则创建。
         *
         * get bitmap data container
         */
        fun getOrCreateSingleBitmapContainer(name: String): SingleBitmapContainer {
            // Here the instance is built before putIfAbsent, so racing threads may each build one
            // and only the cached one is returned. This is cheap because the constructor only
            // checks whether the key file exists.
            return singleBitmapMap[name] ?: SingleBitmapContainer(name, bufferProvider).let { default ->
                singleBitmapMap.putIfAbsent(name, default) ?: default
            }
        }

        /**
         * If the name is not cached, a throwaway instance is built just to delete its files. An
         * IllegalArgumentException is thrown if either file still exists afterwards.
         */
        fun deleteSingleBitmapContainer(name: String) {
            (singleBitmapMap.remove(name) ?: SingleBitmapContainer(name, bufferProvider)).delete()
        }

    class SingleBitmapContainer(private val name: String, private val bufferProvider: IByteBufferProvider) {
        /**
         * Set in init from the key file's presence on disk, and set true when creator first runs.
         */
        @Volatile
        private var exists: Boolean

        val isExist: Boolean
            get() = exists

        fun delete(){
            // Key and data files share the base name and differ only by the "key" or "dat"
            // extension in the deletedData folder.
            var keyFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"key")).toString()
            bufferProvider.delete(keyFilePath)
            if(bufferProvider.exist(keyFilePath)){
                throw IllegalArgumentException("error,delete $keyFilePath failed")
            }
            var dataFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"dat")).toString()
            bufferProvider.delete(dataFilePath)
            if(bufferProvider.exist(dataFilePath)){
                throw IllegalArgumentException("error,delete $dataFilePath failed")
            }
        }

        /**
         * Runs on the first read of metadata, byteResource or data. It creates the folder, the key
         * file with its list head and the data container. All three properties read one Triple, so
         * they always come from the same creation.
         */
        private val creator = lazy {
            exists = true
            bufferProvider.createFolder("deletedData")
            val keyFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name, "key")).toString()
            val byteResource = bufferProvider.create(keyFilePath, false)
            val headItems = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("Kingdee Shrek OLAP bitmap"))
            val headBuffer = byteResource.open(headItems)
            val metadata = ListMetadata(headBuffer, headItems)
            val data = MutableBigUnFixedSegmentContainer.createIndexDataContainer(bufferProvider, "deletedData", name, "dat")
            Triple(metadata, byteResource, data)
        }

        /**
         * Only checks for the key file, so building an instance never creates files.
         */
        init {
            val keyFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name, "key")).toString()
            exists = bufferProvider.exist(keyFilePath)
        }

        val metadata: IListMetadata
                get() = creator.value.first
        val byteResource: IByteBufferResource
                get() = creator.value.second
        val data: IMutableUnFixedSegmentContainer
                get() = creator.value.third
    }

    /**
     * Skips measure wrappers that were never evaluated, so gc never creates a measure container.
     * Only the heap half of each pair is collected.
     */
    fun gcForWriter1(){
        measureMap.values.forEach {
            if(it.isInitialized()){
                val heapContainer= it.value.second
                heapContainer.gc()
            }
        }
    }

    fun gcForWriter2(){
        mainUnzipDataContainer.gc()
    }

    /**
     * Covers the UUID dictionary's container plus the main zip and index key containers.
     */
    fun gcForZip(){
        uuidMapContainer.gc()
        mainZipKeyContainer.gc()
        indexKeyContainer.gc()
    }

    fun gcAll(){
        gcForWriter1()
        gcForWriter2()
        gcForZip()
    }

    /**
     * gc runs and the UUID map is flushed while the provider is still open. The provider is closed
     * last.
     */
    override fun close() {
        gcAll()
        uuidMap.flush()
        bufferProvider.close()
    }
}
