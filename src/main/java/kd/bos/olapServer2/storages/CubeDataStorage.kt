/*
 * Builds the storage views a cube is read and written through, each backed by containers in the
 * shared CubeBigContainerResource. Dimension keys sit in a hash index map built from a bucket
 * array, an entry list and a keys list. Measures are lists of per-row long indexes into a value
 * heap, and bitmaps live in containers keyed by name or member UUID. When splitCount is positive,
 * dimension data is read as run-length compressed columns followed by an uncompressed block, so
 * both the keys list and single-column reads join the two parts.
 */
package kd.bos.olapServer2.storages

import java.util.UUID

import kd.bos.olapServer2.collections.CombinedImmutableListDimensionKeys
import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.SplitImmutableListInt
import kd.bos.olapServer2.collections.SplitMutableList
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.ImmutableListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MutableListSegmentInfo
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.ImmutableStandardListInt
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListLargeByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListLargeByteOffset
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.ImmutableRunLengthListInt
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.MutableRunLengthListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure

/**
 * Containers are looked up in sharedRes by globalID, UUID or name, and per-dimension and
 * per-measure arrays follow the order of cube.dimensions and cube.measures.
 */
class CubeDataStorage(private val cube: Cube, private val sharedRes: CubeBigContainerResource) {

    /**
     * Uses the container's get-or-create lookup, so asking for the same name again builds a bitmap
     * over the same container's metadata, byte resource and data.
     */
    fun createNamedMinBitmap(name: String): NamedMinMutableBitmap {
        val containers = sharedRes.getOrCreateSingleBitmapContainer(name)
        val segmentInfoList = MutableListSegmentInfo(containers.metadata, containers.byteResource)
        return NamedMinMutableBitmap(MinMutableBitmap(segmentInfoList, containers.data))
    }

    fun deleteNamedMinBitmap(name: String) {
        sharedRes.deleteSingleBitmapContainer(name)
    }

    fun createNamedQueryBitmap(name: String): IQueryBitmap {
        return MinQueryBitmap.create(sharedRes, name)
    }

    /**
     * The keys map and the values list are both sized by the same rowCount from cubeMainMetadata,
     * and that metadata is handed on to InputRowList together with splitCount.
     */
    fun createInputRowList(changeVersionManager: ChangeVersionManager, cubeMainMetadata: ICubeMainMetadata): InputRowList {
        val splitCount = cubeMainMetadata.splitCount
        val rowCount = cubeMainMetadata.rowCount
        val keysMap = createDimensionKeysMap(splitCount, rowCount)
        val dataList = createValuesList(rowCount)
        return InputRowList(keysMap, dataList, changeVersionManager, splitCount, cubeMainMetadata)
    }

    /**
     * Assembles a hash index over dimension-key tuples from persisted parts: a bucket array and an
     * entry list, both described by fields in the control head buffer, plus the keys list; tuples
     * are compared with DefaultEqualityComparer.
     */
    fun createDimensionKeysMap(splitCount: Long, rowCount: Long): IMutableIndexMap<IDimensionKeys> {
        val comparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer
        val buckets = createBuckets()
        val entries = createEntries()
        val keysList = createKeys(splitCount, rowCount)
        return DimensionKeysIndexMap(buckets, entries, keysList, comparer)
    }

    private fun createBuckets(): IMutableArrayLong {
        val metadata = ArrayMetadata(sharedRes.controlHeadBuffer, CubeMainMetadata.cubeControlItems.dataBucketFields)
        // The cast throws ClassCastException if bucketsContainer is not a dynamic resource; the
        // other IDynamicByteBufferResource casts in this class behave the same way.
        return MutableArrayLong(metadata, sharedRes.bucketsContainer as IDynamicByteBufferResource)
    }

    private fun createEntries(): IMutableListHashMapEntry<HashMapEntry> {
        val metadata = ListMetadata(sharedRes.controlHeadBuffer, CubeMainMetadata.cubeControlItems.dataEntryFields)
        return MutableListEntry(metadata, sharedRes.entitiesContainer as IDynamicByteBufferResource)
    }

    private fun createKeys(splitCount: Long, rowCount: Long): IMutableList<IDimensionKeys> {
        // Built in both branches, because the uncompressed list is returned alone or used as the
        // second part of the split list.
        val unzipListIntArray = createUnzipMutableListDimensionKeys(rowCount)

        // Once rows have been split off, the compressed columns come first, followed by the uncompressed tail
        return if (splitCount > 0) {
            // One compressed column per dimension, indexed by position in cube.dimensions, each
            // given splitCount.
            val columns = Array(cube.dimensions.count) { i ->
                createZipImmutableListInt(cube.dimensions[i], splitCount)
            }
            val zipListIntArray = CombinedImmutableListDimensionKeys(columns)
            SplitMutableList(zipListIntArray, unzipListIntArray)
        } else {
            // With a splitCount of zero or less nothing has been compressed, so the uncompressed
            // list is the whole keys list.
            unzipListIntArray
        }
    }

    fun createUnzipMutableListDimensionKeys(rowCount: Long): MinMutableListDimensionKeys {
        val sr = sharedRes
        // The segment index addresses the uncompressed key data, VirtualListMetadata sets the
        // visible length to rowCount, and cube.dimensions.count gives the number of keys in each
        // row's tuple.
        val segmentIndex = MinMutableListLargeByteOffset(sr.mainUnzipKeyMetadata as IValidListMetadata, sr.mainUnzipKeyContainer as IDynamicByteBufferResource)
        return MinMutableListDimensionKeys(cube.dimensions.count, segmentIndex, VirtualListMetadata(rowCount), sr.mainUnzipDataContainer)
    }

    private fun createUnzipImmutableListInt(dimension: Dimension, rowCount: Long): IImmutableListInt {
        val sr = sharedRes
        val segmentIndex = MinImmutableListLargeByteOffset(sr.mainUnzipKeyMetadata as IValidListMetadata, sr.mainUnzipKeyContainer as IDynamicByteBufferResource)
        // Reads one dimension out of the shared uncompressed data by passing its position together
        // with the total dimension count.
        return ImmutableStandardListInt(segmentIndex, sr.mainUnzipDataContainer.immutableObject, dimension.position, sr.dimensionCount, rowCount)
    }

    private fun createZipImmutableListInt(dimension: Dimension, splitCount: Long): IImmutableListInt {
        // Throws IllegalArgumentException for a splitCount of zero or less; both callers in this
        // class reach here only inside a splitCount > 0 branch.
        require(splitCount > 0)
        val sr = sharedRes
        // Fails with a bare RuntimeException when uuidMap has no metadata for the dimension's
        // globalID; within this class, only createZipMutableListInt registers it, through
        // getOrAddMetadata.
        val (metadata, indexContainer) = sr.uuidMap.tryGetMetadata(dimension.globalID) ?: throw RuntimeException()
        // Pairs the shared zip key container with this dimension's index container to form the
        // byte resource that the offset list reads.
        val res = ContainerByteBufferResource(sr.mainZipKeyContainer, indexContainer)
        val segmentIndex = MinImmutableListByteOffset(metadata, res as IDynamicByteBufferResource)
        return ImmutableRunLengthListInt(segmentIndex, sr.mainZipDataContainer.immutableObject, splitCount)
    }

    fun createZipMutableListInt(dimension: Dimension): MutableRunLengthListInt {
        val sr = sharedRes
        // Unlike the read path, a missing entry is added here instead of throwing.
        val (metadata, indexContainer) = sr.uuidMap.getOrAddMetadata(dimension.globalID)
        val res = ContainerByteBufferResource(sr.mainZipKeyContainer, indexContainer)
        val offsetList = MinMutableListByteOffset(metadata, res as IDynamicByteBufferResource)
        return MutableRunLengthListInt(offsetList, sr.mainZipDataContainer)
    }

    /**
     * Mirrors createKeys for a single column: a positive splitCount puts the compressed list first
     * and the uncompressed list second, otherwise only the uncompressed list is returned.
     */
    fun createImmutableListInt(dimension: Dimension, splitCount: Long, rowCount: Long): IImmutableListInt {
        return if (splitCount > 0) {
            val firstList = createZipImmutableListInt(dimension, splitCount)
            val secondList = createUnzipImmutableListInt(dimension, rowCount)
            SplitImmutableListInt(firstList, secondList)
        } else {
            createUnzipImmutableListInt(dimension, rowCount)
        }
    }

    /**
     * Member bitmaps are keyed by member UUID, while createNamedMinBitmap and
     * createNamedQueryBitmap key theirs by name.
     */
    fun createMutableBitmap(memberUUID: UUID): IMinMutableBitmap {
        return MinMutableBitmap.create(sharedRes, memberUUID)
    }

    fun createQueryBitmap(memberUUID: UUID): IQueryBitmap {
        return MinQueryBitmap.create(sharedRes, memberUUID)
    }

    fun createValuesList(rowCount: Long): IMutableCanSetList<IMeasureValues> {
        val measures = cube.measures

        // Array index i corresponds to measures[i], so the list order matches the cube's measure
        // order.
        val measuresData: Array<IMutableCanSetList<Any?>> = Array(measures.count) { i ->
            createMutableListMeasure(measures[i], rowCount)
        }

        return MeasureValuesList(measuresData)
    }

    fun createMutableListMeasure(measure: Measure, rowCount: Long): IMutableCanSetList<Any?> {
        val sr = sharedRes
        // Each measure's globalID yields a container pair: one backs the per-row long index and
        // the other is the heap that MutableCanSetListAny decodes values from.
        val (indexContainer, heapContainer) = sr.getMeasureContainer(measure.globalID)
        val encoding = Encoding()
        // The index length comes from rowCount through VirtualListMetadata rather than from
        // persisted list metadata.
        val listMetadata = VirtualListMetadata(rowCount)
        val index = MutableCanSetListLong(listMetadata, indexContainer as IDynamicByteBufferResource)
        return MutableCanSetListAny(index, heapContainer, encoding)
    }

    fun createImmutableListMeasure(measure: Measure, rowCount: Long): IImmutableList<Any?> {
        val sr = sharedRes
        val (indexContainer, heapContainer) = sr.getMeasureContainer(measure.globalID)
        val encoding = Encoding()
        // The read-only view looks up the same container pair as the mutable one, takes rowCount
        // directly and reads the index through the container's immutableObject.
        val index = ImmutableListLong(rowCount, indexContainer.immutableObject)
        return ImmutableListAny(index, heapContainer, encoding)
    }
}
