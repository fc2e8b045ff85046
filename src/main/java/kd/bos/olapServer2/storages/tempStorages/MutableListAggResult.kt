/*
 * Aggregates results by dimension key, with keyMap, mainCubeRowIndexList and measureValueList kept
 * parallel so that position i in each describes row i. Adding a key that is already present merges
 * its measure value into the stored one through DragonEngine.add, and a new key appends a row to
 * each list. Rows are read back through the iterator, and close closes each backing list that is
 * Closeable.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class MutableListAggResult(
    private val keyMap: IMutableIndexMap<IDimensionKeys>,
    private val mainCubeRowIndexList: IMutableListLong,
    private val measureValueList: IMutableCanSetList<Any?>
): IMutableList<AggResult>, Closeable{
    override fun add(value: AggResult): Long {
        // a negative result encodes a newly added key as -(index + 1)
        val index = if(value.targetKeyIndexAtMainCube < 0)
            keyMap.getOrAdd(value.key)
        else
            -(keyMap.add(value.key) + 1)

        if(index >= 0) {
            measureValueList[index] = DragonEngine.add(measureValueList[index], value.measureValue)
            return index
        }

        // Decodes -(index + 1), so -3 gives row 2, then requires both other lists to land on that
        // same index.
        val newRowIndex = -index - 1
        var index1 = mainCubeRowIndexList.add(value.targetKeyIndexAtMainCube)
        require(newRowIndex == index1)
        index1 = measureValueList.add(value.measureValue)
        require(newRowIndex == index1)
        return newRowIndex
    }

    override fun get(index: Long): AggResult {
        throw NotSupportedException()
    }

    override val count: Long get() = keyMap.count

    fun iterator(): IComputingResultIterator {
        return AggResultIterator()
    }

    override fun close() {
        (keyMap as? Closeable)?.close()
        (mainCubeRowIndexList as? Closeable)?.close()
        (measureValueList as? Closeable)?.close()
    }

    private inner class AggResultIterator: IComputingResultIterator {

        private var _currentIndex: Long = -1L

        override val mainCubeRowIndex: Long get() = mainCubeRowIndexList[_currentIndex]

        override val targetValue: Any? get() = measureValueList[_currentIndex]

        override val targetKey: IDimensionKeys get() = keyMap.getKey(_currentIndex)

        override fun next(): Boolean {
            ++_currentIndex
            return _currentIndex < count
        }
    }
}
