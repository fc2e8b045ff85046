/*
 * Reads entries from an iterator that may be shared, copying them in locked batches into a fixed
 * pool of 512 reusable rows and handing them out one by one. next serves rows from the pool until
 * it is drained, then loadArray refills it. The current key and value point into pool rows that
 * the next refill overwrites, so callers must copy anything they keep.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

internal class BatchLockedMapReader(cube: Cube, source: Iterator<Map.Entry<IDimensionKeys, Any?>>) : IDynamicCalcReader {

    //region fields

    private val source: Iterator<Map.Entry<IDimensionKeys, Any?>>
    private val cacheArray = Array<MutableKeyValueEntry<SimpleRowKey, Any?>>(512) { MutableKeyValueEntry(SimpleRowKey(cube), null) }
    private var _current: MutableKeyValueEntry<SimpleRowKey, Any?>
    private var _size: Int = 0
    private var _index: Int = 0
    /**
     * Doubled before each load and capped at 512, so batches run 4, 8, 16, and so on up to 256,
     * then 512, 512.
     */
    private var _loadSize = 2

    //endregion fields
    //region properties

    override val currentDimensionKey: IDimensionKeys
        get() = _current.key

    override val currentValue: Any?
        get() = _current.value

    //endregion properties
    //region ctors

    init {
        this.source = source
        _current = cacheArray[0]
    }

    //endregion ctors
    //region methods

    private fun load(array: Array<MutableKeyValueEntry<SimpleRowKey, Any?>>, size: Int): Int {
        // The lock on the shared source covers the whole batch, so concurrent readers receive
        // disjoint runs of entries.
        synchronized(source) {
            var i = 0
            while (i < size && source.hasNext()) {
                map(source.next(), array[i])
                ++i
            }
            return i
        }
    }

    private fun map(sourceItem: Map.Entry<IDimensionKeys, Any?>, row: MutableKeyValueEntry<SimpleRowKey, Any?>) {
        val array = row.key.array
        val key = sourceItem.key
        // Copies as many key members as the cube-sized row key holds, overwriting the pooled row
        // in place.
        for (i in array.indices) {
            array[i] = key[i]
        }
        row.setValue(sourceItem.value)
    }

    private fun loadArray(): Array<MutableKeyValueEntry<SimpleRowKey, Any?>> {
        var loadSize = _loadSize
        if (loadSize < cacheArray.size) {
            loadSize *= 2
            _loadSize = loadSize
        }
        if (loadSize > cacheArray.size) {
            loadSize = cacheArray.size
        }

        _size = load(cacheArray, loadSize)
        _index = 0
        return cacheArray
    }

    override operator fun next(): Boolean {
        var localArray = cacheArray
        if (_index >= _size) {
            localArray = loadArray()
            // An empty refill means the source is exhausted; _current keeps the last row, and
            // later calls try to load again.
            if (_size == 0) {
                return false
            }
        }

        _current = localArray[_index]
        ++_index
        return true
    }

    //endregion methods

}
