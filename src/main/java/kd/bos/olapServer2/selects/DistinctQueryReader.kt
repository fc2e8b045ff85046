/*
 * Wraps a parent query reader and passes on only rows whose combination of selected dimension
 * member positions has not been seen before. Each next advances the parent, copies the current
 * position of every dimension select field into a shared IntArray, and checks that key against a
 * hash set whose storage comes from a pooled buffer provider. The set is built from the members
 * each query dimension can take once the query's dimension filters are applied. It stores keys as
 * Long when the key range fits, otherwise as BigInteger. Closing releases the buffers, then closes
 * the parent.
 */
package kd.bos.olapServer2.selects

import java.io.IOException
import java.math.BigInteger

import kd.bos.olapServer2.collections.IMutableSet
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.BigIntegerConverter
import kd.bos.olapServer2.memoryMappedFiles.BigIntegerEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.HashDimensionKeysSet
import kd.bos.olapServer2.memoryMappedFiles.HashLongKeysSet
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.memoryMappedFiles.LongEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListBigIntegerEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableSetT
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.storages.converters.DimensionKeysWithoutCubeBigIntConverter
import kd.bos.olapServer2.storages.converters.DimensionKeysWithoutCubeLongConverter

class DistinctQueryReader(
    pool: ByteBufferResourcePool,
    private val cube: Cube,
    private val query: Query,

    private val parent: IQueryReader,
    private val dimSelectFields: Array<IDimensionSelectField>
) : IQueryReader {

    companion object {
        const val LimitCount = 1000000L
    }

    /**
     * Supplies the buffers behind both hash set containers and is released in close.
     */
    private val resProvider: CachedByteBufferProvider = CachedByteBufferProvider(pool)

    /**
     * Holds every row key returned so far; init picks a Long-backed or BigInteger-backed
     * implementation.
     */
    private val multiSet: IMutableSet<IDimensionKeys>

    /**
     * One slot per query dimension, starting at -1 and overwritten by fillRowKey before every
     * lookup; rowKey wraps this same array, so each write changes the key the set sees.
     */
    val data: IntArray = run {
        val dimCount = query.dimensions.count
        val buffer = IntArray(dimCount) { -1 }
        return@run buffer
    }

    private val rowKey = IntArrayDimensionKeys(data)

    init {
        // The key length is the query's dimension count, so there must be exactly one select field
        // per query dimension, in the order fillRowKey writes them.
        require(rowKey.count == dimSelectFields.size)
        // Both containers start with size 0 and grow as keys are inserted.
        val bucketsMetadata = VirtualArrayMetadata(0)
        val bucketsRes = MutableBigFullSegmentContainer.createContainer(resProvider, "", "buckets", "dat")
        val valueMetadata = VirtualListMetadata(0)
        val valueRes = MutableBigFullSegmentContainer.createContainer(resProvider, "", "entries", "dat")
        val bucket = MutableArrayLong(bucketsMetadata, bucketsRes)

        val dimInfo = this.getDimInfo()
        val converter = BigIntegerConverter(dimInfo)
        // 组合键能放进 Long 时用 Long 存储，否则用 BigInteger
        multiSet = if (converter.maxValue.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) < 0) {
            val valueList = MutableListLongEntry(valueMetadata, valueRes)
            val longSet = MutableSetT(bucket, valueList, LongEqualityComparer)
            val keysConverter = DimensionKeysWithoutCubeLongConverter(LongConverter(dimInfo))
            HashLongKeysSet(keysConverter, longSet)
        } else {
            val keysConverter = DimensionKeysWithoutCubeBigIntConverter(converter)
            // Each entry slot is sized to the byte length of maxValue's two's-complement form, so
            // maxValue itself fits in one slot.
            val maxDataContainerSize: Int = converter.maxValue.toByteArray().size
            val valueList = MutableListBigIntegerEntry(valueMetadata, valueRes, maxDataContainerSize)
            val bigIntSet = MutableSetT(bucket, valueList, BigIntegerEqualityComparer)

            HashDimensionKeysSet(keysConverter, bigIntSet)
        }
    }

    /**
     * For each query dimension, in query order, collects the allowed member positions. Members of
     * every DimensionFilter on that dimension in the filter tree are merged, and a dimension left
     * with no members gets all of the cube dimension's members. Example: query dims [A, B] with a
     * filter on a1 and a3 of A gives [[pos a1, pos a3], [every B position]].
     */
    private fun getDimInfo(): Array<IntArray> {
        val dimNames: List<String> = query.dimensions.map { it.name }
        val dimInfo = Array(dimNames.size) { DimensionFilter(cube.dimensions.get(dimNames[it])) }
        // 把维度的下标转到dimNames的下标上
        val indexOfDimPostionToDimNames = IntArray(cube.dimensions.count) { -1 }
        dimNames.forEachIndexed { index, name -> indexOfDimPostionToDimNames[cube.dimensions.get(name).position] = index }
        query.filter?.let {
            val dimFilterList = mutableListOf<DimensionFilter>()
            fillChildrenFromFilter(it, dimNames, dimFilterList)
            for (filter in dimFilterList) {
                val dimension = filter.dimension
                val members = filter.members
                val indexOfDimNames = indexOfDimPostionToDimNames[dimension.position]
                // Filters were collected only for query dimensions, so a -1 here makes require
                // throw IllegalArgumentException.
                require(indexOfDimNames != -1)
                dimInfo[indexOfDimNames].members.addAll(members)
            }
        }
        for (index in dimNames.indices) {
            val members = dimInfo[index].members
            if (members.isEmpty()) {
                members.addAll(cube.dimensions.get(dimNames[index]).members)
            }
        }
        // Only positions are kept, in the order of each members collection.
        return Array(dimInfo.size) { dimInfo[it].members.map { member -> member.position }.toIntArray() }
    }

    /**
     * Walks the filter tree depth-first and adds every descendant DimensionFilter whose dimension
     * is in dimNames; a child's own descendants are added before the child. The root filter itself
     * is never added.
     */
    private fun fillChildrenFromFilter(
        filter: Filter,
        dimNames: List<String>,
        mutableList: MutableList<DimensionFilter>
    ) {
        if (filter.hasChildren) {
            for (f in filter.children) {
                fillChildrenFromFilter(f, dimNames, mutableList)
                if (f is DimensionFilter && dimNames.contains(f.dimension.name)) {
                    mutableList.add(f)
                }
            }
        }
    }

    /**
     * Returns the parent's fields, so callers read values from the same field objects fillRowKey
     * reads.
     */
    override val selectFields: ISelectFieldCollection
        get() = this.parent.selectFields

    private fun fillRowKey() {
        for (index in dimSelectFields.indices) {
            data[index] = dimSelectFields[index].current
        }
    }

    /**
     * Skips parent rows whose key is already in the set and returns false once the parent is
     * exhausted. The first unseen key is inserted before returning true, so later identical rows
     * are skipped. Example: parent rows (1,2), (1,2), (3,2) yield (1,2), then (3,2).
     */
    override fun next(): Boolean {
        if (!parent.next()) {
            return false
        }
        fillRowKey()
        while (multiSet.contains(rowKey)) {
            if (!parent.next()) {
                return false
            }
            fillRowKey()
        }
        // Called only to insert the key; the returned value is not used.
        multiSet.getOrPut(rowKey)
        return true
    }

    /**
     * The buffers are released before the parent is closed.
     */
    @Throws(IOException::class)
    override fun close() {
        // 关闭并释放retain的资源
        this.resProvider.close()
        this.parent.close()
    }
}
