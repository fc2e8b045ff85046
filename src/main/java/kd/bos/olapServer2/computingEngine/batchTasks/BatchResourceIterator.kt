/*
 * Adapts any IIterator source to the batch loading of AbstractBatchLockedResourceIterator by
 * forwarding each load to a caller-supplied function over the source.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator

/**
 * 按批从本线程独用的数据源读取到缓存数组（不加锁，对比 BatchLockedResourceIterator）
 * @param load 从数据源读取最多 size 项填入数组，返回读取的项数
 */
class BatchResourceIterator<TOut, T : TOut, TSource : IIterator>(
    private val source: TSource,
    cacheArray: Array<T>,
    private val load: (TSource, Array<T>, Int) -> Int
) : AbstractBatchLockedResourceIterator<TOut, T>(cacheArray) {

    /**
     * @param map 数据源每前进一行，由当前行生成一项
     */
    constructor(source: TSource, cacheArray: Array<T>, map: (TSource) -> T) : this(source, cacheArray, { s: TSource, array: Array<T>, size: Int ->
        var i = 0
        // Stops when the array holds size items or the source ends; for example, size 100 with 30
        // rows left returns 30.
        while (i < size && s.next()) {
            array[i++] = map(s)
        }
        i
    })

    override fun load(array: Array<T>, size: Int): Int {
        return load(source, array, size)
    }
}
