/*
 * Turns an optional filter tree into an iterator over the row indexes that pass it, for a
 * single-threaded or a parallel scan. Each Or, And and Dimension filter becomes a task node, and
 * each node can build both an index scanner and an immutable bitmap from the resource container by
 * combining its children's results. build creates a fresh node tree on every call. When not every
 * row is valid, build also And-s the filter bitmap with the container's valid-row bitmap.
 * buildForParallel instead passes a lazily created spliterator and root node to the parallel
 * iterators.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter

class QueryExecutionPlan(private val rowCount: Long,private val filter: Filter?) {
    /**
     * Length, in longs, of a bitmap over rowCount bits. The scanners and the filtered spliterator
     * work in these units rather than in rows.
     */
    private val longCount=bitCountToLongCount(rowCount)
    /**
     * This is read only when the spliterator is first created, so it must be set before the first
     * buildForParallel call. Zero or negative values are rejected.
     */
    var parallelSegmentLength=Spliterator.defaultSegmentLength
        set(value) {
            if(value <=0)
                throw IllegalArgumentException("value error $value")
            field=value
        }
    private var rootNode:QueryExecutionPlan.ITaskNode?=null
    fun build(res:IBitmapResourceContainer): IRowIndexIterator {
       // With no rows there is nothing to scan, so the empty iterator is returned before any task
       // node or bitmap is built.
       if (rowCount==0L) return IRowIndexIterator.Empty;
       var validBitmap=res.validQueryBitmap
       if (validBitmap is AllValidQueryBitmap) {
           if (filter==null) {
               return AllRowIndexIterator(rowCount)
           }
           else {
               var root=createTaskNode(filter)
               // The scanner covers words 0 until longCount, and the root bitmap is paired with it
               // in ValidValueIterator.
               var rangeIndex=IndexIterator(root.createIndexScanner(res),0,longCount)
               return RowIndexIterator(ValidValueIterator(root.createBitmap(res),rangeIndex))
           }
       } else {
           if (filter==null) {
               return RowIndexIterator(validBitmap.getValidValues(0 until longCount))
           }
           else {
               var root=createTaskNode(filter)
               var rangeIndex=IndexIterator(root.createIndexScanner(res),0,longCount)
               // A row must both match the filter and be marked valid, so the filter bitmap is
               // And-ed with the valid bitmap.
               var validBitmap2= ImmutableAndBitmap2(root.createBitmap(res),validBitmap)
               return RowIndexIterator(ValidValueIterator(validBitmap2,rangeIndex))
           }
       }
   }
    fun buildForParallel(res:IBitmapResourceContainer): IRowIndexIterator {
       if (rowCount==0L) return IRowIndexIterator.Empty;
       var validBitmap=res.validQueryBitmap
       if (validBitmap is AllValidQueryBitmap) {
           if (filter==null) {
               return AllRowParallelIndexIterator(spliterator)
           }
           else {
               // The spliterator argument is evaluated first, and its lazy initializer sets
               // rootNode, so rootNode!! is non-null here. Swapping the argument order would
               // throw.
               return ParallelRowIndexIterator(res,spliterator,rootNode!!)
           }
       } else {
           if (filter==null) {
               return ParallelRowIndexIterator(res,spliterator, null,validBitmap)
           }
           else {
               return ParallelRowIndexIterator(res,spliterator,rootNode!!,validBitmap)
           }
       }
   }


   // Initializing the spliterator also builds the task tree used by buildForParallel
   private val spliterator:Spliterator by lazy {
        // Without a filter the spliterator splits rows. With a filter it splits longCount words,
        // to match the bitmap-based iterators.
        if (filter==null) Spliterator(rowCount,parallelSegmentLength)
        else {
            rootNode=createTaskNode(filter)
            Spliterator(longCount,parallelSegmentLength)
        }
    }
    interface ITaskNode{
        fun createIndexScanner(res:IBitmapResourceContainer): IIndexScanner
        fun createBitmap(res:IBitmapResourceContainer):IImmutableBitmap
    }
    /**
     * The class is inner so that add can call the plan's createTaskNode. Subclass init blocks
     * build their children recursively, so the whole tree exists once the root node is
     * constructed.
     */
    private abstract inner class TaskNode<T:Filter>(val filter: T):ITaskNode{
       val children=ArrayList<QueryExecutionPlan.ITaskNode>()
       protected fun add(filter:Filter){
           children.add(createTaskNode(filter))
       }
   }
    private inner class OrTaskNode(filter: OrFilter):TaskNode<OrFilter>(filter){
       init {
           filter.children.forEach {
               add(it)
           }
       }
       override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
           return  OrIndexScanner(Array(children.size) { children[it].createIndexScanner(res)})
       }
       override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
           // Exactly two children use the dedicated two-operand bitmap, and any other count uses
           // the array form.
           return if (children.size == 2) ImmutableOrBitmap2(children[0].createBitmap(res),children[1].createBitmap(res))
           else ImmutableOrBitmap((Array(children.size) { children[it].createBitmap(res) }))
       }
   }
    private inner class AndTaskNode(filter: AndFilter):TaskNode<AndFilter>(filter){
       init {
           filter.children.forEach {
               add(it)
           }
       }
       override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
           return  AndIndexScanner(Array(children.size) { children[it].createIndexScanner(res)})
       }
       override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
           return if (children.size == 2) ImmutableAndBitmap2(children[0].createBitmap(res),children[1].createBitmap(res))
           else ImmutableAndBitmap((Array(children.size) { children[it].createBitmap(res) }))
       }
   }
   private inner class DimensionTaskNode(filter: DimensionFilter):TaskNode<DimensionFilter>(filter){
       override fun createIndexScanner(res: IBitmapResourceContainer): IIndexScanner {
           var members=filter.members
           // A dimension filter with no members matches no rows, so the empty bitmap's scanner is
           // returned without asking the container.
           if (members.size==0) return EmptyQueryBitmap.indexScanner
           else
               return res.getIndexScanner(filter.dimension,members)
       }
       override fun createBitmap(res: IBitmapResourceContainer): IImmutableBitmap {
           var members=filter.members
           if (members.size==0) return EmptyQueryBitmap
           else
               return res.getImmutableBitmap(filter.dimension,members)
       }
   }
   /**
    * Any filter type other than Or, And or Dimension is rejected with NotSupportedException.
    */
   private fun createTaskNode(filter:Filter):ITaskNode{
       return when(filter){
           is OrFilter-> OrTaskNode(filter)
           is AndFilter-> AndTaskNode(filter)
           is DimensionFilter-> DimensionTaskNode(filter)
           else-> throw NotSupportedException()

       }
   }
}
