/*
 * Chains a sequence of inner query readers into one reader whose select fields stay the same
 * objects throughout. When the iterator moves to the next inner reader, the previous one is closed
 * first. Every proxy field is then re-pointed, by name, at the matching field of the new reader
 * after passing it through transField. Callers therefore read values through this reader's
 * selectFields rather than keeping fields of an inner reader.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.batchTasks.FlatMapIterator
import kd.bos.olapServer2.selects.DimensionSelectFieldProxy
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.MeasureSelectFieldProxy
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.RowIndexSelectFieldProxy
import kd.bos.olapServer2.selects.SelectFieldCollection

internal class FlatMapQueryReader<TSource : IReferenceIterator<TTarget>, TTarget : IQueryReader>(query: Query, source: TSource, private val transField: (IQueryReader, ISelectField) -> ISelectField) :
        FlatMapIterator<TSource, TTarget>(source, { transform(it) }),
        IQueryReader {

    companion object {
        /**
         * Each element of the source is taken as that source's current reader.
         */
        private fun <TSource : IReferenceIterator<TTarget>, TTarget : IQueryReader> transform(source: TSource): TTarget {
            return source.current
        }
    }

    override val selectFields: ISelectFieldCollection = SelectFieldCollection.createSandboxProxySelectFields(query)

    override fun transformCore(): TTarget? {
        (targetWithNull as? IQueryReader)?.close()

        val nextReader = super.transformCore() as? IQueryReader
        if (nextReader != null) {
            val nextReaderFields = nextReader.selectFields
            // Proxy fields are looked up by name in the new reader; a field kind other than
            // dimension, measure or row index throws NotSupportedException.
            for (proxyField in selectFields) {
                when (proxyField) {
                    is DimensionSelectFieldProxy -> proxyField.realField = transField(nextReader, nextReaderFields[proxyField.name]) as IDimensionSelectField
                    is MeasureSelectFieldProxy -> proxyField.realField = transField(nextReader, nextReaderFields[proxyField.name]) as IMeasureSelectField
                    is RowIndexSelectFieldProxy -> proxyField.realField = transField(nextReader, nextReaderFields[proxyField.name]) as IRowIndexSelectField
                    else -> throw NotSupportedException()
                }
            }
        }

        return nextReader as TTarget?
    }

    // Closes only the inner reader currently held; earlier ones were closed as the iterator
    // advanced.
    override fun close() {
        (targetWithNull as? IQueryReader)?.close()
    }
}
