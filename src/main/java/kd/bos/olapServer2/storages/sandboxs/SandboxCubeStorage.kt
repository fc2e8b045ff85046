/*
 * Holds a sandbox's measure data in containers from one byte buffer provider. The data is split
 * into updated values keyed by Long and added rows keyed by dimension keys. Each factory builds
 * fresh views over the same containers and shared metadata objects, so views created at different
 * times read the same stored data. Measure values go through an index list into a heap container,
 * in folders the factories create first. Closing the storage closes the shared buffer provider.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.ImmutableDictionary2
import kd.bos.olapServer2.collections.MutableDictionary
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.memoryMappedFiles.ImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.LongEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableSetT
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.ImmutableListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.DimensionKeysIndexMap

class SandboxCubeStorage(private val cube: Cube, private val bufferProvider: IByteBufferProvider) : Closeable {
    // 本次沙盒操作，修改的度量数据
    private val _updatedBucketsContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "buckets", "dat")
    private val _updatedEntitiesContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "entities", "dat")
    /**
     * The measure index and heap containers for updated values both sit under the updatedMeasure
     * folder, which the updated-dictionary factories create.
     */
    private val _updatedIndexContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, UPDATED_MEASURE_UUID_STRING, "measure", "key")
    private val _updatedHeapContainer = MutableBigHeapByteContainer.createContainer(bufferProvider, UPDATED_MEASURE_UUID_STRING, "measure", "dat", true)

    // 本次沙盒操作，新增的度量数据
    private val _addedContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "keys", "dat")
    private val _addedBucketsContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "buckets", "dat")
    private val _addedEntitiesContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "entities", "dat")
    private val _addedIndexContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, ADDED_MEASURE_UUID_STRING, "measure", "key")
    private val _addedHeapContainer = MutableBigHeapByteContainer.createContainer(bufferProvider, ADDED_MEASURE_UUID_STRING, "measure", "dat", true)

    /**
     * Shared by every updated entity list and used to size the updated measure index list, so the
     * updated entry count carries across dictionaries created from this storage.
     */
    private val _updatedMetadata = VirtualListMetadata(0)

    /**
     * Bucket metadata for updated keys is held here, so each updated key set is built on the same
     * bucket state.
     */
    private val _updatedBucketsMetadata = VirtualArrayMetadata(0)
    /**
     * Shared by the added keys list, the added entity list and the added measure index sizing, so
     * all three agree on the added row count.
     */
    private val _addedMetadata = VirtualListMetadata(0)

    /**
     * 创建修改后的数据列表
     */
    fun createMutableSandboxUpdatedDict(): IMutableDictionary<Long, Any?> {
        val bucketList = MutableArrayLong(_updatedBucketsMetadata, _updatedBucketsContainer)
        val entityList = MutableListLongEntry(_updatedMetadata, _updatedEntitiesContainer)
        // The Long key set is built from the bucket array and entity list, using Long equality.
        val longSet = MutableSetT(bucketList, entityList, LongEqualityComparer)

        // The measure folder is created before the index and heap containers under it are used.
        bufferProvider.createFolder(UPDATED_MEASURE_UUID_STRING)
        val encoding = Encoding()

        // The index list starts at the current updated count, so a newly built dictionary sees the
        // entries already stored.
        val indexMetadata = VirtualListMetadata(_updatedMetadata.count)
        val indexList = MutableCanSetListLong(indexMetadata, _updatedIndexContainer)
        val measureList = MutableCanSetListAny(indexList, _updatedHeapContainer, encoding)
        return MutableDictionary(longSet, measureList)

    }

    /**
     * Builds the same structures as the mutable factory but wraps them read-only; because the
     * containers are shared, it reads whatever mutable views have written.
     */
    fun createImmutableSandboxUpdatedDict(): IImmutableDictionary<Long, Any?> {
        val bucketList = MutableArrayLong(_updatedBucketsMetadata, _updatedBucketsContainer)
        val entityList = MutableListLongEntry(_updatedMetadata, _updatedEntitiesContainer)
        val longSet = MutableSetT(bucketList, entityList, LongEqualityComparer)

        bufferProvider.createFolder(UPDATED_MEASURE_UUID_STRING)
        val encoding = Encoding()

        val indexMetadata = VirtualListMetadata(_updatedMetadata.count)
        val indexList = MutableCanSetListLong(indexMetadata, _updatedIndexContainer)
        val measureList = MutableCanSetListAny(indexList, _updatedHeapContainer, encoding)
        return ImmutableDictionary2(longSet, measureList)

    }

    /**
     * 创建新增数据的字典
     */
    fun createSandboxAddedDict(): SandboxMutableDictionary4Added {
        val bucketList = MutableArrayLong(VirtualArrayMetadata(0), _addedBucketsContainer)
        val entityList = MutableListEntry(_addedMetadata, _addedEntitiesContainer)
        // Maps each added row's dimension keys to its position through buckets, entities and the
        // shared keys list, using the default equality comparer.
        val addedDimensionDict =
            DimensionKeysIndexMap(bucketList, entityList, createKeysList(), DefaultEqualityComparer);

        bufferProvider.createFolder(ADDED_MEASURE_UUID_STRING)
        val encoding = Encoding()

        // The measure index list is sized from the added row count, matching the rows in the keys
        // list.
        val indexMetadata = VirtualListMetadata(_addedMetadata.count)
        val indexList = MutableCanSetListLong(indexMetadata, _addedIndexContainer)
        val measureList = MutableCanSetListAny(indexList, _addedHeapContainer, encoding)
        return SandboxMutableDictionary4Added(addedDimensionDict, measureList)

    }

    private fun createKeysList(): IMutableList<IDimensionKeys> {
        // A serializer built from the cube packs each added row's dimension keys into the added
        // keys container.
        val serializerBuilder = ZipIntArraySerializerBuilder.createSerializer(cube);
        val container = ZipIntDimensionKeysList(cube, serializerBuilder, _addedMetadata, _addedContainer)
        return container
    }

    fun createSandboxAddedImmutableDimensionList(dimension: Dimension): IImmutableListInt {
        // The dimension's position picks which column of each added key row this list returns.
        val dimIdx = dimension.position;
        return SandBoxAddedDataImmutableListInt(dimIdx, createKeysList())
    }

    fun createSandboxAddedImmutableListMeasure(): IImmutableList<Any?> {
        val encoding = Encoding()
        // Read-only measures sized by the added count at call time, so rows added after this call
        // are outside the list.
        val indexList = ImmutableListLong(_addedMetadata.count, _addedIndexContainer.immutableObject)
        return ImmutableListAny(indexList, _addedHeapContainer, encoding)
    }

    /**
     * Exposes one dimension column of the added key rows as an int list, with count equal to the
     * number of added rows.
     */
    private class SandBoxAddedDataImmutableListInt(private val dimIdx: Int, private val keysList: IMutableList<IDimensionKeys>) : IImmutableListInt {

        override operator fun get(index: Long): Int {
            // Fetches the whole key row for the index and returns only this dimension's value.
            return keysList.get(index)[dimIdx]

        }

        override fun batchGet(start: Long, end: Long, result: IntArray) {
            // When the keys list is the zipped form, the column is read in one batch; other lists
            // fall back to the interface's default batch read.
            if (keysList is ZipIntDimensionKeysList) {
                keysList.batchGet(dimIdx, start, end, result)
            } else {
                super.batchGet(start, end, result)
            }
        }

        override val count: Long get() {
            return keysList.count
        }

    }

    /**
     * Closes the buffer provider that backs every container above, so no view built from this
     * storage should be used afterwards.
     */
    override fun close() {
        bufferProvider.close()
    }

    companion object {
        // 沙盒中度量数据所在的目录名
        const val UPDATED_MEASURE_UUID_STRING = "updatedMeasure"
        const val ADDED_MEASURE_UUID_STRING = "addedMeasure"

    }
}
