/*
 * Keeps cube input rows as a dictionary from dimension keys to measure values, with keys in an
 * index map and values in a list that share one row index. Every write sets a dirty flag, and
 * flush only works when that flag is set: it pushes buffers, stores the row count in the cube
 * metadata and bumps the change version. Reads look up the key index first and treat a negative
 * index as absent.
 */
package kd.bos.olapServer2.storages

import java.util.AbstractMap

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.MutableDictionary
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.verify
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata

/**
 * 表示输入列表
 */
class InputRowList(
        keysIndexMap: IMutableIndexMap<IDimensionKeys>,
        valuesList: IMutableCanSetList<IMeasureValues>,
        private val versionManager: ChangeVersionManager,
        val splitCount: Long,
        private val cubeMainMetadata: ICubeMainMetadata)
    : MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<IMeasureValues>, IDimensionKeys, IMeasureValues>(
        keysIndexMap, valuesList) {
    /**
     * Cleared by flush, so repeated flushes without writes skip the row count and version updates.
     */
    private var _dirty = false

    /**
     * A single reused key view; each update repoints it to the new row, so a reference returned
     * earlier changes too.
     */
    private val _cachedBoxedKey = BoxedDimensionKeys(indexMap)

    /**
     * 添加或修改一行
     */
    fun addOrUpdate(row: IInputRow): Long = addOrUpdate(row.keys, row.values, null, null)

    /**
     * 添加或修改
     */
    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues,
                             strategy: IAddOrUpdateStrategy<IMeasureValues>?,
                             dataObserver: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?): Long
            = key.verify().let { super.addOrUpdate(key, value, strategy, dataObserver).also { index -> if(index != Long.MIN_VALUE) _dirty = true } }

    /**
     * 加一行
     */
    internal fun add(keys: IDimensionKeys, values: IMeasureValues): Long {
        // Duplicate keys are rejected, and the message shows the key and the row it already
        // occupies.
        if(0 <= indexMap.getKeyIndex(keys))
        {
            throw RuntimeException("${keys.toString()} at cube line:${indexMap.getKeyIndex(keys)}")
        }
        val index = indexMap.add(keys)
        val addIndex = valueList.add(values)
        // Keys and values are appended separately, so their indices must match or the two lists
        // fall out of step.
        require(addIndex == index)
        _dirty = true
        return addIndex
    }

    /**
     * 修改
     */
    internal fun update(rowIndex: Long, values: IMeasureValues) : IDimensionKeys{
        valueList[rowIndex] = values
        _dirty = true
        _cachedBoxedKey.index = rowIndex
        return _cachedBoxedKey
    }
    /**
     * 刷新缓冲区
     */
    override fun flush() {
        if(_dirty) {
            super.flush()
            cubeMainMetadata.rowCount = count
            versionManager.updateChangeVersion()
            _dirty = false
        }
    }

    /**
     * 是否包含指定键
     */
    fun contains(keys: IDimensionKeys) = 0 <= indexMap.getKeyIndex(keys)

    /**
     * 获取指定键的值
     */
    operator fun get(keys: IDimensionKeys): IMeasureValues? {
        val index = indexMap.getKeyIndex(keys)
        return when{
            index < 0 -> null
            else -> valueList[index]
        }
    }

    fun get(keys: IDimensionKeys, measureValueIndex: Int): Any?{
        val index = indexMap.getKeyIndex(keys)
        return when{
            // A missing key yields undefined rather than null, which keeps an absent row apart
            // from a stored null measure.
            index < 0 -> undefined
            // Only a MeasureValuesList can read one measure column directly; for other lists the
            // whole value row is returned.
            valueList is MeasureValuesList -> valueList.get(index, measureValueIndex)
            else -> valueList[index]
        }
    }
    /**
     * 获取指定位置的键值对
     */
    operator fun get(index: Long): Map.Entry<IDimensionKeys, IMeasureValues>
            = AbstractMap.SimpleEntry(indexMap.getKey(index), valueList[index])

    fun getMeasureValues(index: Long) = valueList[index]
    fun getKeyIndex(key: IDimensionKeys) = indexMap.getKeyIndex(key)
}
