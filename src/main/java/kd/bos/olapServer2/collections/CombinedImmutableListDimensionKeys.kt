/*
 * A column-store view of dimension keys: a row is answered by gathering one Int per dimension
 * column. get allocates nothing because it refills one shared array wrapped by one
 * IntArrayDimensionKeys, so a caller that keeps a row must copy it before calling get again.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 由每个维度一列组合成的维度组合列表：第 index 行的第 i 个维度取 columns[i][index]
 * get 返回的键为同一个缓存对象，下次 get 时内容会被覆盖
 * @param columns 各维度的成员位置列表，行数相同
 */
class CombinedImmutableListDimensionKeys(private val columns: Array<IImmutableListInt>) : IImmutableList<IDimensionKeys>,
    IListEqualEx<IDimensionKeys> {
    private val _intArrayCacheForGet = IntArray(columns.size)
    private val _keyCacheForGet = IntArrayDimensionKeys(_intArrayCacheForGet)

    /**
     * The row count comes from the first column; with no columns there are zero rows.
     */
    override val count: Long = if (columns.isEmpty()) 0L else columns[0].count

    override operator fun get(index: Long): IDimensionKeys {
        val cache = _intArrayCacheForGet
        for (i in columns.indices) {
            cache[i] = columns[i][index]
        }
        return _keyCacheForGet
    }

    override fun isValueAtIndex(index: Long, value: IDimensionKeys): Boolean {
        // A key with a different dimension count never matches. This check reads the columns
        // directly and leaves the get cache untouched, so a key returned earlier by get stays
        // intact.
        if (value.count != columns.size) return false
        for (i in columns.indices) {
            if (value[i] != columns[i][index]) return false
        }
        return true
    }
}
