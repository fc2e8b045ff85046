/*
 * Fills each batch by advancing an IIterator source and converting its position with map. It holds
 * the source's monitor for the whole batch, so code synchronizing on the same source cannot
 * advance it between items.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator

internal class BatchLockedResourceIterator<TOut, T : TOut, TSource : IIterator>(private val source: TSource, cacheArray: Array<T>, private val map: (TSource) -> T) : AbstractBatchLockedResourceIterator<TOut, T>(cacheArray) {
    override fun load(array: Array<T>, size: Int): Int {
        synchronized(source) {
            var i = 0
            while (i < size) {
                if (source.next()) {
                    array[i] = map(source)
                    i++
                } else {
                    break
                }
            }
            return i
        }
    }
}
