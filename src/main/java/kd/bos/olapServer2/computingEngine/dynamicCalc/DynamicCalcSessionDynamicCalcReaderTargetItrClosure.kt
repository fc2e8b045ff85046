/*
 * Turns a batch iterator into a map-row iterator. Each call passes the key of the iterator's
 * current entry to the stored builder and returns the iterator the builder creates.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.AbstractMultiDimensionAggMapper
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.storages.SimpleRowKey

internal class DynamicCalcSessionDynamicCalcReaderTargetItrClosure(seqBuilder: AbstractMultiDimensionAggMapper.IMapRowIteratorBuilder) : Function1<BatchResourceIterator<MutableKeyValueEntry<SimpleRowKey, Any?>, MutableKeyValueEntry<SimpleRowKey, Any?>, IQueryReader>, AbstractMultiDimensionAggMapper.IMapRowIterator> {

    override fun invoke(it: BatchResourceIterator<MutableKeyValueEntry<SimpleRowKey, Any?>, MutableKeyValueEntry<SimpleRowKey, Any?>, IQueryReader>): AbstractMultiDimensionAggMapper.IMapRowIterator {
        // Only the key of the current entry is used. The entry's value plays no part in the
        // created iterator.
        return this.seqBuilder.createIterator(it.current.key)
    }

    private val seqBuilder = seqBuilder
}
