/*
 * Hands out items from a fixed cache array that a subclass refills in batches through load. It
 * reloads only when the current batch is used up and ends iteration when a reload yields nothing.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator

abstract class AbstractBatchLockedResourceIterator<TOut, T : TOut>(private val cacheArray: Array<T>) : IReferenceIterator<TOut> {

    private var _current: T
    private var _size: Int = 0
    private var _index: Int = 0
    private var _loadSize = 2

    init {
        require(cacheArray.isNotEmpty())
        _current = cacheArray[0]
    }

    /**
     * Writes at most size items from index 0 and returns how many it wrote; returning 0 ends
     * iteration.
     */
    protected abstract fun load(array: Array<T>, size: Int): Int

    /**
     * The request doubles before each reload and is capped at the array length, so with 10 slots
     * the loads ask for 4, 8, then 10 every time after.
     */
    private fun loadArray(): Array<T> {
        if (_loadSize < cacheArray.size) {
            _loadSize *= 2
        }
        if (_loadSize > cacheArray.size) {
            _loadSize = cacheArray.size
        }
        _size = load(cacheArray, _loadSize)
        _index = 0
        return cacheArray
    }

    override val current: TOut
        get() {
            return _current
        }

    override operator fun next(): Boolean {
        var array = cacheArray
        if (_index >= _size) {
            array = loadArray()
            if (_size == 0) {
                return false
            }
        }
        _current = array[_index]
        _index++
        return true
    }
}
