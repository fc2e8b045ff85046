/*
 * Builds the temporary storage structures used while computing a cube, each backed by containers
 * that the buffer provider opens by folder and file name. The public factories (createCube,
 * createDynamicCalcCube, createMutableListAggResult, createMutableLinkedListFactorRow,
 * createMutableListFactorRow) put together a dimension-key index map, key index lists, long and
 * int lists, and a per-measure value list. The kind of key map depends on the comparer: a
 * TargetKeyEqualityComparer with a converter gives a fixed-size or long-hashed map, and any other
 * comparer gives a DimensionKeysIndexMap over zip-int serialized keys. The cube's enabledPartition
 * flag picks between a long-based and an int-based key index list.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.collections.MutableDictionary
import kd.bos.olapServer2.collections.MutableIndexMapFixedSize
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.HashLongKeysSet
import kd.bos.olapServer2.memoryMappedFiles.LongEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListDynamicInt
import kd.bos.olapServer2.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableListInt
import kd.bos.olapServer2.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableSetT
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualDynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListCombination
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.DimensionKeysIndexMap
import kd.bos.olapServer2.storages.converters.DimensionKeysLongConverter

/**
 * Keeps no state beyond the cube and the buffer provider, and builds new wrapper objects on each
 * factory call.
 */
class TempCubeStorage(private val cube: Cube, private val bufferProvider: IByteBufferProvider) {

    /**
     * Both branches return IMutableCanSetListLong, so callers need not know the cube's partition
     * setting: partitioned cubes wrap a MutableCanSetListLong in KeyIndexList, and others wrap a
     * MutableListInt in KeyIndexList4Int, over the same "listLong" container.
     */
    private fun createKeyIndexList(fileName: String = "key_index.dat"): IMutableCanSetListLong {
        val container = MutableBigFullSegmentContainer.createContainer(bufferProvider,"" ,fileName,"listLong")
        return if (cube.enabledPartition) KeyIndexList(MutableCanSetListLong(VirtualListMetadata(0L),container) )
        else (KeyIndexList4Int(MutableListInt(VirtualListMetadata(0L),container)))
    }

    /**
     * Arguments are passed in the order of MutableLinkedListFactorRow's constructor: key map,
     * run-length int list, key index list stored as "mainCubeRowIndex_List.data", a long list with
     * the default prefix, then the measure's factor-row list.
     */
    fun createMutableLinkedListFactorRow( measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>):MutableLinkedListFactorRow{

        return MutableLinkedListFactorRow(getOrCreateDimensionKeysMap(comparer),createRunLengthMutableListInt(),
            createKeyIndexList("mainCubeRowIndex_List.data"), createMutableListLong(),createMutableListFactorRow(measure))
    }

    /**
     * Pairs the key map with a key index list and the measure's value list, with no factor rows or
     * run-length data.
     */
    fun createMutableListAggResult( measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>):MutableListAggResult{

        return MutableListAggResult(getOrCreateDimensionKeysMap(comparer),
            createKeyIndexList("mainCubeRowIndex_List.data"),createMutableCanSetListCombination(measure))
    }

    /**
     * File names come from the prefix. With the default "calcFactor", the long list gets
     * "calcFactor_next_List.data_List.data", because createMutableListLong appends "_List.data"
     * again. The dynamic int list gets "calcFactor_ID_List.data1_List.data", because sequence
     * number 1 and "_List.data" are appended.
     */
    fun createMutableListFactorRow(measure: Measure,fileNamePrefix: String="calcFactor") =
        MutableListFactorRow(createMutableListLong(fileNamePrefix+"_next_List.data"),
            createMutableListDynamicInt(fileNamePrefix+"_ID_List.data"),
                createMutableCanSetListCombination(measure))

    /**
     * The measure's globalID, as text, names the folder, so each measure's values are kept in a
     * folder of their own.
     */
    private fun createMutableCanSetListCombination(measure: Measure) =
    createMutableCanSetListCombination(measure.globalID.toString())

    // The serialized measure list is created lazily, in a folder named after the measure's id
    private fun createMutableCanSetListCombination(uuid: String): IMutableCanSetList<Any?> {
        val s = uuid
        // Inside the factory lambda the folder is created before any container is opened in it. It
        // pairs a MutableCanSetListLong on the "measure"/"key" container with a byte heap
        // container on "measure"/"dat", joined by an Encoding.
        return MutableCanSetListCombination<Any?>(
            arrayListOf(), {
                bufferProvider.createFolder(s)
                val indexContainer = MutableBigFullSegmentContainer.createContainer(
                    bufferProvider,
                    s, "measure", "key"
                )
                val heapContainer = MutableBigHeapByteContainer.createContainer(bufferProvider,
                    s, "measure", "dat",true)
                MutableCanSetListAny(
                    MutableCanSetListLong(VirtualListMetadata(0L), indexContainer),
                    heapContainer,
                    Encoding()
                )
            }, 4096)
    }

    /**
     * Opens the container in the root folder; the default prefix gives
     * "calcUnitFactorsEntry_List.data", and the list metadata starts at 0.
     */
    private fun createMutableListLong(fileNamePrefix:String="calcUnitFactorsEntry"): IMutableCanSetListLong {
        val dataContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider,
            "", "${fileNamePrefix}_List.data","${fileNamePrefix}_List.data"
        )
        val metadata = VirtualListMetadata(0L)

        return MutableCanSetListLong(metadata, dataContainer)
    }

    /**
     * A run-length int list needs two containers: a long list of indexes and the run-length data.
     * With the default prefix these are "calcUnitId_List.data_List" and
     * "calcUnitId_List.data_RunLength.data".
     */
    private fun createRunLengthMutableListInt(fileNamePrefix:String="calcUnitId_List.data"): RunLengthMutableListInt {
        val indexesContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider,
            "", "${fileNamePrefix}_List","${fileNamePrefix}_List"
        )
        val indexesMetadata = VirtualListMetadata(0L)

        val indexes= MutableCanSetListLong(indexesMetadata, indexesContainer)

        val dataContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider,
            "", "${fileNamePrefix}_RunLength.data","${fileNamePrefix}_RunLength.data"
        )
        val dataMetadata = VirtualDynamicIntMetadata(-1L, -1L, -1L, 0L)

        return RunLengthMutableListInt(
            indexes, dataMetadata, dataContainer
        )
    }

    /**
     * The name joins prefix and sequence number, so prefix "x" with seqNumber 1 gives
     * "x1_List.data".
     */
    private fun createMutableListDynamicInt(fileNamePrefix:String,seqNumber:Int=1): MutableListDynamicInt {
        val dataContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider,
            "", "${fileNamePrefix}${seqNumber}_List.data","${fileNamePrefix}${seqNumber}_List.data"
        )
        val metadata = VirtualDynamicIntMetadata(-1L, -1L, -1L, 0L)

        return MutableListDynamicInt(metadata, dataContainer)
    }

    /**
     * Tries the converter-based path first. If the comparer carries no converter, it uses the
     * comparer's serializers, or serializers built from the cube, and returns only the map half of
     * the private overload's result.
     */
    fun getOrCreateDimensionKeysMap(comparer: IEqualityComparer<in IDimensionKeys>): IMutableIndexMap<IDimensionKeys> {
        val converter0 = (comparer as? TargetKeyEqualityComparer)?.converter
        if (converter0 != null) {
            // Since max must be below 65535 to take the fixed-size branch, toInt cannot overflow
            // there. For example, max 1000 builds a map sized 1000, and max 70000 goes to the
            // hashed long set.
            val max = converter0.max
            // Small key ranges use a fixed-size map, larger ones a hashed set of long keys
            return if (max < UShort.MAX_VALUE.toLong()) {
                MutableIndexMapFixedSize<IDimensionKeys>(
                    max.toInt(), DimensionKeysLongConverter(cube, converter0)
                )
            } else {
                val buckets = createBuckets()
                val entries = createLongEntries()
                // Keys are turned into longs by DimensionKeysLongConverter and hashed into
                // buckets, with long entries compared by LongEqualityComparer.
                val longSet = MutableSetT(
                    buckets, entries, LongEqualityComparer
                )
                return HashLongKeysSet<IDimensionKeys>(DimensionKeysLongConverter(cube, converter0), longSet)
            }
        }

        // This is reached both for comparers of another type and for a TargetKeyEqualityComparer
        // whose converter is null.
        val serializers = (comparer as? TargetKeyEqualityComparer)?.serializers ?: ZipIntArraySerializerBuilder.createSerializer(cube)
        val pair = getOrCreateDimensionKeysMap(comparer, serializers)
        return pair.second
    }

    /**
     * Returns the serialized key list together with the map built over it, so a caller can reach
     * the stored keys as well as the index map.
     */
    private fun getOrCreateDimensionKeysMap(comparer: IEqualityComparer<in IDimensionKeys>, serializers: Array<ZipIntSerializer>): Pair<IMutableList<IDimensionKeys>, IMutableIndexMap<IDimensionKeys>> {
        val buckets = createBuckets()
        val entries = createEntries()
        // Keys are stored zip-int serialized through the given serializers, in the "keys"/"dat"
        // container.
        val dim_index = MutableBigFullSegmentContainer.createContainer(bufferProvider,"" ,"keys","dat")
        val keysList = ZipIntDimensionKeysList(cube, serializers,
            VirtualListMetadata(0L), dim_index)

        val set = DimensionKeysIndexMap(buckets, entries, keysList, comparer)
        return Pair(keysList, set)
    }

    /**
     * Hash bucket array for both map kinds, with array metadata starting at 0.
     */
    private fun createBuckets(): IMutableArrayLong {
        val buckets_index = MutableBigFullSegmentContainer.createContainer(bufferProvider,
            "", "buckets","dat")
        val metadata = VirtualArrayMetadata(0L)

        return MutableArrayLong(metadata, buckets_index)
    }

    /**
     * Entry list for the long-keyed hash set, holding long-keyed entries.
     */
    private fun createLongEntries(): MutableListLongEntry {
        val dim_index = MutableBigFullSegmentContainer.createContainer(bufferProvider,
            "", "entities","dat"
        )
        val metadata = VirtualListMetadata(0L)
        return MutableListLongEntry(metadata, dim_index)
    }

    /**
     * Entry list of HashMapEntry items for DimensionKeysIndexMap.
     */
    private fun createEntries(): IMutableListHashMapEntry<HashMapEntry> {
        val dim_index = MutableBigFullSegmentContainer.createContainer(bufferProvider,
            "", "entities","dat"
        )
        val metadata = VirtualListMetadata(0L)
        return MutableListEntry(metadata, dim_index)
    }

    /**
     * Maps dimension keys to ComputingResult. Each result is kept across the measure's value list
     * and a key index list stored under the default "key_index.dat".
     */
    fun createCube(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): IMutableDictionary<IDimensionKeys, ComputingResult> {
        return MutableDictionary(
            getOrCreateDimensionKeysMap(comparer), MutableCanSetListComputingResult(
                createMutableCanSetListCombination(measure), createKeyIndexList()
            )
        )
    }

    /**
     * Unlike createCube, the values go straight into the measure's value list, with no key index
     * list.
     */
    fun createDynamicCalcCube(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): IMutableDictionary<IDimensionKeys, Any?> {
        return MutableDictionary(
            getOrCreateDimensionKeysMap(comparer),
            createMutableCanSetListCombination(measure)
        )
    }

}
