/*
 * Like ReferenceMapIterator, but transform receives the whole source iterator, so it can read any
 * state the source exposes at its current position.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator

class ReferenceMapIterator2<S:IIterator,R>(
    private val source: S,
    private val transform: (S)->R
) : IReferenceIterator<R> {
    private var _current:R? = null
    override fun next(): Boolean {
        return source.next()
            .also {
                _current = if(it)
                    // The result is cached until the next advance; once the source is exhausted
                    // the cache is cleared and current throws NullPointerException.
                    transform(source)
                else null
            }
    }

    override val current: R get() {
        return _current ?: throw NullPointerException()
    }


}
