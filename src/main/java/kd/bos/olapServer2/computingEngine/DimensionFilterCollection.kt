/*
 * Stores filters in an array indexed by dimension position, plus a compacted list of the non-null
 * filters. The list drives iteration, emptiness checks, names and toString, while lookups by
 * Dimension go through its position into the array.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * 按维度组织的过滤器集合：每个维度最多一个 [DimensionFilter]，各维度之间为 and 关系
 */
class DimensionFilterCollection private constructor(
        val dimensions: DimensionCollection,
        private val _filters: Array<DimensionFilter?>) : IDimensionFilterCollection, Iterable<DimensionFilter> {

    /**
     * 无过滤条件
     */
    constructor() : this(DimensionCollection(arrayOf(), ""), arrayOfNulls<DimensionFilter>(0))

    // 按维度顺序排列的非空过滤器
    private val _items: List<DimensionFilter> = _filters.filterNotNull()

    /**
     * 某个维度的过滤成员为空时，不会命中任何数据
     */
    override val isEmptyScope: Boolean
        get() = _items.any { it.members.isEmpty() }

    /**
     * Only non-null filters count. A collection whose single filter has no members is not empty,
     * yet isEmptyScope is true for it.
     */
    fun isEmpty(): Boolean {
        return _items.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return _items.isNotEmpty()
    }

    /**
     * 是否有该维度的过滤器
     */
    fun contains(dimension: Dimension): Boolean {
        return get(dimension) != null
    }

    operator fun get(dimension: Dimension): DimensionFilter? {
        return getByDimensionPosition(dimension.position)
    }

    fun getByDimensionPosition(position: Int): DimensionFilter? {
        // Positions past the end of the array return null; this is what the no-argument instance,
        // with its zero-length array, returns for every dimension.
        return if (position < _filters.size) _filters[position] else null
    }

    /**
     * 有过滤器的维度名称
     */
    val dimensionNames: List<String>
        get() = _items.map { it.dimension.name }

    override fun iterator(): Iterator<DimensionFilter> {
        return _items.iterator()
    }

    /**
     * Prints the non-null filters in dimension order, for example [f0, f2].
     */
    override fun toString(): String {
        return _items.joinToString(", ", "[", "]")
    }

    companion object {
        /**
         * @param filters 按维度位置存放的过滤器，null 表示该维度无过滤
         */
        fun from(dimensions: DimensionCollection, filters: Array<DimensionFilter?>): DimensionFilterCollection {
            // The array length must equal the dimension count; otherwise require throws
            // IllegalArgumentException.
            require(filters.size == dimensions.count)
            return DimensionFilterCollection(dimensions, filters)
        }

        /**
         * 由命令中的过滤项（维度名、成员名）创建；同一维度出现多次时成员取并集
         */
        fun from(dimensions: DimensionCollection, items: List<DimensionFilterItem>): DimensionFilterCollection {
            val filters = arrayOfNulls<DimensionFilter>(dimensions.count)
            for (item in items) {
                val dimension = dimensions[item.Name]
                // Repeated items for the same dimension reuse the filter already in its slot. For
                // example, items A:[x] and A:[y] produce one filter for A holding x and y.
                val filter = filters[dimension.position] ?: DimensionFilter(dimension).also { filters[dimension.position] = it }
                for (memberName in item.Values) {
                    filter.members.add(dimension.members[memberName])
                }
            }
            return DimensionFilterCollection(dimensions, filters)
        }
    }
}
