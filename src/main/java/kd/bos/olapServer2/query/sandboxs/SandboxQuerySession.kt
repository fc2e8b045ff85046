/*
 * Answers a query over a cube combined with a sandbox's changes. Rows come first from the cube's
 * own session, skipping row indexes the sandbox reports as out of partition range, and then from
 * SandboxAddedDataQueryReader over the sandbox's added rows. FlatMapQueryReader chains the two
 * readers and wraps each cube measure field so that updated values replace cube values. The range
 * filter and the update lookup both key on __rowIndex__, which is why the row-index field is
 * forced on in the query.
 */
package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.collections.toReferenceIterator
import kd.bos.olapServer2.query.FlatMapQueryReader
import kd.bos.olapServer2.query.QueryExecutionPlan
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.sandboxs.SandboxInputRowList

class SandboxQuerySession(private val query: Query, realCubeWorkspace: CubeWorkspace, private val isParallel: Boolean, sandBoxList: SandboxInputRowList) : IQuerySession {

    private val sourceQuerySession: IQuerySession
    private val queryExecutionPlan: QueryExecutionPlan
    internal val sandBoxList: SandboxInputRowList


    init {

        this.sandBoxList = sandBoxList
        sourceQuerySession = realCubeWorkspace.createQuerySession(this.query,isParallel)
        queryExecutionPlan = QueryExecutionPlan(this.sandBoxList.addedDataCount, this.query.filter)

        // Setting the flag mutates the caller's Query object itself, since both readers later
        // fetch __rowIndex__ by name and cast it.
        if( !this.query.includeRowIndexField)
        {
            this.query.includeRowIndexField = true
        }
    }

    override fun createReader(): IQueryReader {
        val firstReader = createSourceReader()
        // With no added and no updated rows, the cube reader is returned alone, still wrapped by
        // the partition-range filter.
        return if( sandBoxList.addedDataCount == 0L && sandBoxList.updatedDataCount == 0L)
        {
            firstReader
        }
        else
        {
            val query = this.query
            val readers = arrayOf(firstReader, createAddedDataReader())
            // Only fields of the cube reader are wrapped, and only while updates exist; each
            // wrapped measure gets its own freshly created immutable update dictionary, and fields
            // of the added-data reader pass through unchanged.
            FlatMapQueryReader(query,readers.toReferenceIterator()) { reader, field->
                if (reader === firstReader && field is IMeasureSelectField && sandBoxList.updatedDataCount > 0) {
                    val rowIndexField = reader.selectFields["__rowIndex__"] as IRowIndexSelectField
                    SandboxMeasureSelectField(field, sandBoxList.createImmutableSandboxUpdatedDict(), rowIndexField)
                } else field
            }
        }
    }

    private fun createSourceReader(): IQueryReader
    {
        return SandBoxListLimitQueryReader(sourceQuerySession.createReader(), sandBoxList)
    }

    private class SandBoxListLimitQueryReader(private val parent: IQueryReader, private val sandBoxList: SandboxInputRowList) : IQueryReader {
        /**
         * Read from the parent's fields at construction, so the parent must already expose
         * __rowIndex__ as an IRowIndexSelectField or the cast throws.
         */
        private val _rowIndexField: IRowIndexSelectField = selectFields["__rowIndex__"] as IRowIndexSelectField

        override val selectFields: ISelectFieldCollection
            get() = parent.selectFields

        override fun next(): Boolean {
            // Loops past rows whose index the sandbox list reports as out of partition range, and
            // returns false only when the parent is exhausted.
            while(parent.next())
            {
                if(!sandBoxList.isOutOfPartitionRange(_rowIndexField.current))
                {
                    return true
                }
            }
            return false
        }

        override fun close() {
            parent.close()
        }
    }
    private fun createAddedDataReader(): IQueryReader
    {
        return SandboxAddedDataQueryReader(query, queryExecutionPlan, sandBoxList, isParallel)
    }

    override fun getLockTime(): Long {
        return sourceQuerySession.getLockTime()
    }

    /**
     * Closes only the source session; readers returned by createReader have their own close.
     */
    override fun close() {
        sourceQuerySession.close()
    }
}
