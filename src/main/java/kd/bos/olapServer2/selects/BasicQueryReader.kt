/*
 * Runs a query as a concurrent job and exposes its result columns for row-by-row reading.
 * Construction builds one row-index iterator from the session, then builds every select field on
 * that same iterator. Callers then call next(), which advances the shared iterator. If any
 * construction step throws, everything registered so far is closed and the error is rethrown.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class BasicQueryReader(val session: QuerySession, queryTask: ConcurrentQueryTask<AbstractCubeWorkspace>, isParallel: Boolean)
    : ConcurrentQueryJob<AbstractCubeWorkspace, ConcurrentQueryTask<AbstractCubeWorkspace>>(queryTask), IQueryReader {
    private val queryRowIndexIterator: IRowIndexIterator

    override val selectFields: ISelectFieldCollection

    init {
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        val fields: SelectFieldCollection
        try {
            // Registers the job first so the catch block can close it if a later step fails.
            resources.put(this)

            // The parallel build receives the job itself; the sequential one receives the current
            // thread's resource container.
            queryRowIndexIterator = if (isParallel) {
                session.buildForParallel(this, rowCount)
            } else {
                session.build(currentThreadResourceContainer, rowCount)
            }

            val builder = SelectFieldCollectionBuilder(
                    resourceContainer = currentThreadResourceContainer,
                    rowCount = rowCount,
                    rowIndexItr = queryRowIndexIterator)

            val query = session.query

            fields = SelectFieldCollection()

            // Field order is dimensions, then measures, then the optional row-index field.
            query.dimensions.forEach { fields.add(builder.buildSelectField(it, session)) }
            query.measures.forEach { fields.add(builder.buildSelectField(it)) }
            if (query.includeRowIndexField) {
                fields.add(builder.buildRowIndexSelectField())
            }
        } catch (ex: Throwable) {
            // release the registered resources, ignoring failures while closing
            for (res in list) {
                try {
                    res.close()
                } catch (e: Throwable) {
                }
            }
            throw ex
        }
        // Assigned only after every field built successfully.
        selectFields = fields
    }

    override operator fun next(): Boolean {
        // exit() runs only once the iterator is exhausted, and its result becomes the return
        // value.
        return queryRowIndexIterator.next() || exit()
    }
}
