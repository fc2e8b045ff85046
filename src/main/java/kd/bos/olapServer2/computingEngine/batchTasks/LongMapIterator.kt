/*
 * Adapts a reference iterator to a long iterator, passing advancing straight through to the
 * source.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.collections.IReferenceIterator

class LongMapIterator<T>(
    private val source: IReferenceIterator<out T>,
    private val transform: (T)->Long
) : ILongIterator {
    override fun next(): Boolean {
       return source.next()
    }

    /**
     * transform is applied afresh on each read and is not cached.
     */
    override val current: Long get() {
        return transform(source.current)
    }


}
