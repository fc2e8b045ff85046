/*
 * Reads only the rows a sandbox has added. A QueryExecutionPlan built over the sandbox's bitmap
 * container yields one row-index iterator that every select field shares, so a single next() moves
 * the dimension, measure and optional row-index fields to the same added row together. A read lock
 * on the sandbox row list is taken at construction and released by close.
 */
package kd.bos.olapServer2.query.sandboxs

import java.io.Closeable
import kd.bos.olapServer2.query.QueryExecutionPlan
import kd.bos.olapServer2.selects.DimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.MeasureSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectFieldCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxBitmapResourceContainer
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

class SandboxAddedDataQueryReader(query: Query, queryExecutionPlan: QueryExecutionPlan, sandboxInputRowList: SandboxInputRowList, isParallel:Boolean = false) : IQueryReader {

    private val _readLock : Closeable
    private val _fields : ISelectFieldCollection
    private val sandboxBitmapResourceContainer = SandboxBitmapResourceContainer(sandboxInputRowList)
    /**
     * Parallel and sequential plans are built over the same bitmap container; only the build
     * method differs.
     */
    private val queryRowIndexIterator = if( isParallel)
    {
        queryExecutionPlan.buildForParallel(sandboxBitmapResourceContainer)
    }
    else
    {
        queryExecutionPlan.build(sandboxBitmapResourceContainer)
    }

    init {
        // Capacity reserves one extra slot when the row-index field is requested.
        val fields = SelectFieldCollection(query.dimensions.count + query.measures.count + if(query.includeRowIndexField ) 1 else 0)
        for (dim in query.dimensions) {
            fields.add(DimensionSelectField(dim.name, dim, sandboxInputRowList.getAddedDataDimensionList(dim), queryRowIndexIterator))
        }
        for (measure in query.measures) {
            fields.add(MeasureSelectField(measure.name, sandboxInputRowList.getAddedDataMeasureList(), queryRowIndexIterator))
        }
        if( query.includeRowIndexField) {
            fields.add(SandboxAddedRowIndexSelectField(queryRowIndexIterator))
        }

        _fields = fields
        // The lock is taken after all fields are built, so an exception while building them leaves
        // no lock held.
        _readLock = sandboxInputRowList.getReadLock()
    }

    override val selectFields: ISelectFieldCollection
        get() = _fields

    override fun next(): Boolean {
        return queryRowIndexIterator.next()
    }

    override fun close() {
        _readLock.close()
    }
}
