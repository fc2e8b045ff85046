/*
 * Row index iterator that drains a source long iterator in batches of up to 512 values. It locks
 * the source only while refilling its own buffer, then serves values from that buffer without
 * taking the lock.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.query.IRowIndexIterator

class LongBatchLockedResourceIterator<TSource: ILongIterator>(private val source:TSource)
    : IRowIndexIterator{
    private val cacheArray = LongArray(512)
    private var _current:Long
    private var _size = 0
    private var _index = 0

    init {
        require(cacheArray.size > 0)
        // Gives _current a starting value so the property is initialised; it holds no meaningful
        // row until next() has returned true.
        _current = cacheArray[0]
    }

    // Reads up to size values from the shared source while holding its lock
    private fun load(array: LongArray, size: Int): Int {
        synchronized(source){
            var realSize = 0
            while( realSize < size && source.next()){
                array[realSize++] = source.current
            }
            return realSize
        }
    }

    private fun loadArray()
            : LongArray {
        _size = load(cacheArray, cacheArray.size)
        _index = 0
        return cacheArray
    }

    override fun next(): Boolean {
        var array = cacheArray
        // Once the buffer is used up it is refilled; a refill that returns zero values means the
        // source is exhausted.
        if(_index >= _size){
            array = loadArray()
            if(_size == 0){
                return false
            }
        }
        _current = array[_index]
        _index++
        return true

    }

    override val current: Long get() {
        return _current
    }
}
