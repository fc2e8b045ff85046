/*
 * Presents FlatMapIterator, whose transform yields inner reference iterators, as a reference
 * iterator over their elements.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator

class ReferenceFlatMapIterator<TSource:IIterator, R>(
    source: TSource,
    transform:(TSource)->IReferenceIterator<out R>
)
    : FlatMapIterator<TSource, IReferenceIterator<out R>>(source, transform)
    , IReferenceIterator<R>
{
    override val current: R get() {
        // The cast restores R, which the out projection on the inner iterator type hides.
        @Suppress("UNCHECKED_CAST")
        return (target as IReferenceIterator<R>).current
    }
}
