/*
 * Reference iterator that skips every source element the predicate rejects.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator

class ReferenceFilterIterator<T>(
    val source:IReferenceIterator<out T>,
    private val predicate:(T)->Boolean) : IReferenceIterator<T> {
    /**
     * This is valid only after next() returned true, when the source sits on an element the
     * predicate accepted.
     */
    override val current: T get() = source.current
    override fun next(): Boolean
    {
        while(source.next())
        {
            val current = source.current
            if(predicate(current))
                return true
        }
        return false
    }
}
