/*
 * Adapts a long iterator to a reference iterator by passing the source's current value through
 * transform.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.collections.IReferenceIterator

class Long2MapIterator<R>(
    private val source: ILongIterator,
    private val transform: (Long)->R
) : IReferenceIterator<R> {
    override fun next(): Boolean = source.next()
    /**
     * transform runs again on every read of current, because nothing is cached.
     */
    override val current: R get() = transform(source.current)
}
