/*
 * Walks the ranges handed out by the spliterator one after another, yielding every index in each
 * range.
 */
package kd.bos.olapServer2.query

internal class AllRowParallelIndexIterator(private val spliterator: Spliterator) : IRowIndexIterator
{
    private var _currentItr: IRowIndexIterator = IRowIndexIterator.Empty

    override val current: Long get() = _currentItr.current

    override fun next(): Boolean
    {
        // Fetches a new range only when the current iterator is exhausted. A range whose count is
        // 0 is mapped to IRowIndexIterator.Empty instead of a real iterator.
        return _currentItr.next() || getNextRange().next()
    }

    private fun getNextRange(): IRowIndexIterator
    {
        val range = spliterator.nextRange()
        val currentItr = if (range.count == 0L) IRowIndexIterator.Empty else AllRowIndexIterator(range.start, range.count)
        _currentItr = currentItr
        return currentItr
    }
}
