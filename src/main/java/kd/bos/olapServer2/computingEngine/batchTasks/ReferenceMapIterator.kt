/*
 * Reference iterator that maps each source element through transform once per advance and caches
 * the result.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator

class ReferenceMapIterator<T, R>(
    private val source: IReferenceIterator<out T>,
    private val transform: (T)->R
) : IReferenceIterator<R> {
    private var _current:R? = null
    override fun next(): Boolean {
        return source.next()
            .also {
                // Because the work is done here and not in current, transform runs once per
                // element however often current is read; a false result clears the cache.
                _current = if(it)
                    transform(source.current)
                else null
            }
    }

    override val current: R get() {
        return _current ?: throw NullPointerException()
    }


}
