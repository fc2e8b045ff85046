/*
 * Walks the row indexes one worker thread owns by pulling ranges from a shared spliterator and
 * building a row iterator per range. next drains the current range, then keeps fetching ranges
 * until one yields a row or a zero-count range ends the walk. With a task tree, each range's
 * indexes are filtered through the tree's bitmap, ANDed with validBitmap when given. Without a
 * tree, validBitmap itself supplies the valid rows.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner

/**
 * 多线程时的子线程查询结果遍历器
 * @param rootNode 子查询树根节点，可能为null
 * @param validBitmap 不需要时为null
 */
internal class ParallelRowIndexIterator(
    // 维度索引容器
    private val res: IBitmapResourceContainer,

    // 子线程拥有的数据范围管理器
    private val sharedRangeSpliterator: Spliterator,

    // 子查询树根节点，可能为null
    private val rootNode:QueryExecutionPlan.ITaskNode?,

    // 不需要时为null
    private val validBitmap: IImmutableBitmap? = null
):IRowIndexIterator {

    override val current: Long // 当前迭代到的行
        get() = _currentItr.current

    /**
     * Created on the first non-empty range together with _bitmap, then reused for every later
     * range of this iterator.
     */
    private var _indexScanner: IIndexScanner? = null
    private var _bitmap: IImmutableBitmap? = null

    private var _currentItr: IRowIndexIterator=IRowIndexIterator.Empty // 当前"分片*"的行索引遍历器

    override operator fun next(): Boolean {
        if (_currentItr.next()){
            return true
        } else {
            var currentItr=getNextRange()
            // Ranges that yield no rows are skipped; the loop ends only when getNextRange returns
            // Empty.
            while(currentItr != IRowIndexIterator.Empty){
                if (currentItr.next()){
                    return true
                } else {
                    currentItr=getNextRange()
                }
            }
            return false
        }
    }

    private fun getNextRange(): IRowIndexIterator {
        val currentRange=sharedRangeSpliterator.nextRange()
        // A zero-count range ends the walk, and _currentItr becomes Empty, so later next calls
        // also return false.
        if (currentRange.count == 0L) {
            _currentItr=IRowIndexIterator.Empty
            return _currentItr
        }
        val iitr: IRowIndexIterator
        if (rootNode!=null) {
            // 索引扫描器与位图首次使用时一起创建
            var indexScanner = _indexScanner
            var bitmap = _bitmap
            if (indexScanner == null || bitmap == null) {
                indexScanner = rootNode.createIndexScanner(res).also { _indexScanner = it }
                bitmap = rootNode.createBitmap(res).also { _bitmap = it }
            }
            val rangeIndexes=IndexIterator(indexScanner, currentRange.start, currentRange.count)
            // With validBitmap, a row must be set in both bitmaps to be yielded.
            val andBitmap = if (validBitmap == null) bitmap else ImmutableAndBitmap2(bitmap, validBitmap)
            val itr=ValidValueIterator(andBitmap,(rangeIndexes))
            iitr=RowIndexIterator(itr)
        } else {
            // This branch needs validBitmap to be non-null and not an AllValidQueryBitmap.
            require(validBitmap !is AllValidQueryBitmap)
            // The range is inclusive: start 100 with count 50 asks for rows 100..149.
            iitr= RowIndexIterator(validBitmap!!.getValidValues(currentRange.start .. currentRange.start + currentRange.count - 1))
        }
        _currentItr=iitr
        return _currentItr
    }
}
