/*
 * Advances the wrapped iterator until the predicate accepts its position. current returns the
 * source itself, so values are read from it directly.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator

class FilterIterator<TSource : IIterator>(val source: TSource, private val predicate: (TSource) -> Boolean) : IReferenceIterator<TSource> {
    override val current: TSource get() {
        return source
    }

    override fun next(): Boolean {
        while (source.next()) {
            if (predicate(source))
                return true
        }
        return false
    }
}
