/*
 * Builds a named min bitmap called "invalid" for each non-empty sub workspace of a cube workspace,
 * setting one bit per row whose dimension keys fail the cube's valid-data filter. A basic
 * workspace is scanned on the calling thread, while each partition workspace is scanned in its own
 * task on a cached thread pool under a child OlapContext. build waits for every task to finish.
 * Both paths query every dimension plus the row index field, and createSource turns each row into
 * a reusable key-to-row-index entry. When the filter is AlwaysTrueDimensionKeysFilter, the bitmap
 * is deleted instead of built.
 */
package kd.bos.olapServer2.metadata

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.selects.BasicQuerySession
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.PartitionSelectFieldCollection.updateProxyField
import kd.bos.olapServer2.selects.SelectFieldCollection
import kd.bos.olapServer2.selects.SelectFieldCollectionBuilder
import kd.bos.olapServer2.storages.BasicCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.UnMarkDimensionKeys
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

class InvalidDataMinBitmapBuilder(private val cubeWorkspace: CubeWorkspace) {
    fun build(){
        val cube=cubeWorkspace.metadata
        val validFilter=cube.validDataRules.validFilter
        val subWorkspaces=cubeWorkspace.partitionWorkspaces
        val jobs=ArrayList<Future<*>>()
        var subCount=0
        val threadPool= Executors.newCachedThreadPool()
        // subCount counts the non-empty workspaces already handled, so a basic workspace is
        // accepted only if it is the first non-empty one. For example, two partitions followed by
        // a basic workspace gives subCount 2, and the basic branch throws.
        for (subWorkspace in subWorkspaces){
            if (subWorkspace.rowCount==0L){continue}
            when(subWorkspace){
                is BasicCubeWorkspace ->{
                    if (subCount>=1){
                        throw java.lang.IllegalArgumentException("error,basicCubeWorkspace must only one.")
                    }
                    setBasicBitmap(subWorkspace,validFilter)
                }
                is PartitionCubeWorkspace ->{
                    // The caller's context is captured here, on the calling thread, so that the
                    // pool thread can open a child context from it.
                    val mainOlapContext=OlapContext.currentContext
                    val future=threadPool.submit<Unit> {
                        // If the task fails, the handler passes the exception to any ICancellable
                        // registered in the current context; the ?. skips this when none is
                        // registered.
                        OlapContext.newContext(mainOlapContext,{
                            setBitmap(subWorkspace,cube,validFilter)
                        },{ex->OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)})
                    }
                    jobs.add(future)
                }

                else -> throw NotSupportedException("not support,unknown cubeWorkspace.")
            }
            subCount+=1
        }
        // Futures are awaited in submission order, and get rethrows a task failure wrapped in an
        // ExecutionException, so the first failing job ends build.
        for (job in jobs){
            job.get()
        }
        // Every job has already completed at this point, so shutdown and the 60-second wait only
        // release the pool's threads.
        threadPool.shutdown()
        threadPool.awaitTermination(60, TimeUnit.SECONDS)
        CancellableToken.continueToken.canContinue()

    }
    private fun setBasicBitmap(subWorkspace: BasicCubeWorkspace, validFilter: IDimensionKeysFilter){
        if (validFilter===AlwaysTrueDimensionKeysFilter){
            subWorkspace.dataStorage.deleteNamedMinBitmap("invalid")
            return}
        val subCube=subWorkspace.metadata
        val rowIndexBitmap=subWorkspace.resourcePool.recreateNamedMinBitmap("invalid")
        createBasicQuerySession(subWorkspace,subCube).use { querySession ->
            querySession.createReader().use { reader ->
                val rowItr=createSource(reader,subCube)
                val continueToken=CancellableToken.continueToken
                // The loop stops either when the rows run out or when the token says not to
                // continue, and in both cases the bits set so far are flushed afterwards.
                while (rowItr.next() && continueToken.canContinue()){
                    val current=rowItr.current
                    val key=current.key
                    val index=current.value
                    // The row index value carries a partition position and a row index within that
                    // partition, and a basic workspace is required to report position 0.
                    val position=RowIndexUtil.getPartitionPosition(index)
                    if (position!=0){
                        throw java.lang.IllegalArgumentException("error,basicCubeWorkspace position must be zero.")
                    }
                    val rowIndex=RowIndexUtil.getPartitionRowIndex(index)
                    // Only rejected rows get a bit, so valid rows stay clear in the bitmap.
                    if (!validFilter.match(key)){
                        rowIndexBitmap.set(rowIndex)
                    }
                }
            }
        }
        rowIndexBitmap.flush()
    }
    /**
     * Selects every dimension by name and turns on includeRowIndexField, which adds the row index
     * column that createSource expects at the end.
     */
    private fun createBasicQuerySession(subWorkspace: BasicCubeWorkspace,subCube: Cube): BasicQuerySession {
        val sb= QueryBuilder(subCube)
        for (dimension in subCube.dimensions){
            sb.addSelectField(dimension.name)
        }
        val query=sb.query
        query.includeRowIndexField = true
        return BasicQuerySession(subWorkspace,query,false)
    }
    /**
     * Adapts a partition QuerySession to IQueryReader, so that createSource can read proxy select
     * fields that follow the partition's row iterator.
     */
    private inner class RowIndexQueryReader(querySession: QuerySession,subWorkspace: PartitionCubeWorkspace): IQueryReader{
        private val _currentQueryIterator: IRowIndexIterator
        override val selectFields: ISelectFieldCollection
        val splitCount=subWorkspace.resourcePool.splitCount
        val rowCount=subWorkspace.resourcePool.rowCount
        val res= TaskResourceContainer(splitCount,rowCount, subWorkspace.dataStorage)
        /**
         * Only the iterator advances; the proxy select fields read the row it is now on.
         */
        override operator fun next(): Boolean {
                return _currentQueryIterator.next()
            }

        override fun close() {
            }

        /**
         * Kotlin runs property initializers in declaration order, so splitCount, rowCount and res
         * are already set when this block uses them.
         */
        init {
            _currentQueryIterator = querySession.build(res,rowCount)
            selectFields =SelectFieldCollection.createPartitionProxySelectFields(querySession.query)
            val fieldsBuilder= SelectFieldCollectionBuilder(res,rowCount, _currentQueryIterator)
            selectFields.updateProxyField(subWorkspace, fieldsBuilder,querySession)
        }
    }
    fun setBitmap(subWorkspace: PartitionCubeWorkspace,cube: Cube,validFilter:IDimensionKeysFilter){
        if (validFilter===AlwaysTrueDimensionKeysFilter){
            // Deletion goes through the resource pool here, whereas the basic path deletes through
            // dataStorage.
            subWorkspace.resourcePool.deleteNamedMinBitmap("invalid")
            return}
        val rowIndexBitmap=subWorkspace.resourcePool.recreateNamedMinBitmap("invalid")
        val subCube=subWorkspace.metadata
        val sb= QueryBuilder(subCube)
        for (dimension in subCube.dimensions){
            sb.addSelectField(dimension.name)
        }
        val query=sb.query
        query.includeRowIndexField = true
        val querySession=QuerySession(subWorkspace,query,null)
        RowIndexQueryReader(querySession,subWorkspace).use { rowReader ->
            val resultItr=createSource(rowReader,subCube)
            val continueToken=CancellableToken.continueToken
            while (resultItr.next() && continueToken.canContinue()){
                val current=resultItr.current
                val key=current.key
                val index=current.value
                // The partition position is not checked here, because each partition writes only
                // its own in-partition row indexes into its own bitmap.
                val rowIndex=RowIndexUtil.getPartitionRowIndex(index)
                // Unlike the basic path, the key is wrapped together with the parent cube and the
                // partition item before it is matched against the filter.
                val unMarkKey=UnMarkDimensionKeys(cube,subWorkspace.partitionItem,key)
                if (!validFilter.match(unMarkKey)){
                    rowIndexBitmap.set(rowIndex)
                }
            }
        }
        rowIndexBitmap.flush()
    }
    private fun createSource(queryReader: IQueryReader,cube: Cube): IReferenceIterator<Map.Entry<SimpleRowKey, Long>> {
        val dimensionSelectFields=queryReader.selectFields
        // the last select field is the row index field
        val fieldCount=dimensionSelectFields.count-1
        // For example, with 4 dimensions plus the row index there are 5 select fields, so
        // fieldCount is 4 and only the first 4 are cast to dimension fields.
        val fields=Array(fieldCount){(dimensionSelectFields.get(it) as IDimensionSelectField)}
        val reader=RowKeyReader(cube,fields)
        val rowIndexField=(queryReader.selectFields["__rowIndex__"]) as IRowIndexSelectField
        // This one array backs the key and is refilled by reader.fill on every row.
        val array=IntArray(cube.dimensions.count)
        val key= SimpleRowKey(cube,array)
        // A single entry is reused for every row, so each caller reads key and value before the
        // next call to next overwrites them.
        val keyEntry = MutableKeyValueEntry(key,rowIndexField.current)
        return ReferenceMapIterator2(queryReader, { _: IQueryReader ->
            reader.fill(array)
            keyEntry.setValue(rowIndexField.current)
            keyEntry
        }
        )
    }
}
