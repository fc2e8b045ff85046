/*
 * Caches entries added in a sandbox. Keys go to an index map and values to a parallel list, so a
 * key's index in the map is also the row of its value.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.MutableDictionary
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 *
 * 沙盘使用。执行add的时候将新创建的缓存到这里
 */
class SandboxMutableDictionary4Added(
    keysIndexMap: IMutableIndexMap<IDimensionKeys>,
    valuesList: IMutableCanSetList<Any?>)
    : MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<Any?>, IDimensionKeys, Any?>(keysIndexMap, valuesList) {

    /**
     * 添加一个缓存数据
     */
    fun add(key: IDimensionKeys, value: Any?) {
        val index = this.indexMap.add(key);

        val addIndex = this.valueList.add(value);

        // Both adds must return the same position; a mismatch throws after both collections have
        // already changed.
        if(addIndex != index){
            throw IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * 更新add缓存中的数据
     */
    fun update(rowIndex: Long, value: Any?) {
        // rowIndex is the position that indexMap returned when the key was added.
        this.valueList.set(rowIndex, value);
    }

    fun getAddedDataValue(rowIndex: Long): Any? {
        return this.valueList.get(rowIndex)
    }
}
