/*
 * Yields each index in the range from start to start + rowCount - 1, in order.
 */
package kd.bos.olapServer2.query

/**
 * @param start 起始索引
 * @param rowCount 总行数
 */
class AllRowIndexIterator(start: Long, rowCount: Long) : IRowIndexIterator
{
    constructor(rowCount: Long) : this(0, rowCount)

    private val _endIndex = start + rowCount
    // Starts one below start so that the first next() lands on start. For example, start 5 and
    // rowCount 3 yield 5, 6 and 7, and the fourth next() returns false.
    private var _currentIndex = start - 1

    override val current: Long get() = _currentIndex

    override fun next(): Boolean
    {
        val current = _currentIndex + 1
        _currentIndex = current
        return current < _endIndex
    }
}
