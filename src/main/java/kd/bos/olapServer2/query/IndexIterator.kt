/*
 * Walks the indexes in [startIndex, startIndex + count) that the scanner reports as non-empty,
 * skipping whole empty runs instead of testing each index. It alternates between asking the
 * scanner for the length of the next empty run and the next valid run. Inside a valid run, each
 * further hasNext call steps one index forward. nextLong returns the current index without
 * advancing, so callers must call hasNext exactly once before each nextLong.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

import kotlin.collections.LongIterator

internal class IndexIterator : LongIterator {

    constructor(scanner: IIndexScanner, count: Long) : this(scanner, 0, count)

    constructor(scanner: IIndexScanner, startIndex: Long, count: Long) {
        this.scanner = scanner
        _endIndex = startIndex + count
        // The first state comes from the start index: a zero count ends at once, otherwise the
        // first index decides whether scanning begins in an empty or a valid run.
        _state = when {
            _endIndex == startIndex -> IndexState.End
            this.scanner.isEmptyValue(startIndex) -> IndexState.Empty
            else -> IndexState.Valid
        }
        require(startIndex >= 0)
        require(count >= 0)
        _current = startIndex
    }

    private val scanner: IIndexScanner
    private val _endIndex: Long
    private var _state: IndexState
    private var _hasValidIndex = false

    private var _current: Long

    override fun hasNext(): Boolean {
        // Example: range 0..10 with indexes 2..4 valid skips 0..1, yields 2, 3 and 4 while
        // _validCount counts down from 3, then skips 5..9 and ends.
        if (_hasValidIndex && hasNextIndex()) {
            return true
        }

        while (_current < _endIndex) {
            if (_state == IndexState.Valid) {
                if (scanValidIndexes()) {
                    _hasValidIndex = true
                    _state = IndexState.Empty
                    return true
                }
            }
            if (_state == IndexState.Empty) {
                if (scanEmptyIndexes()) {
                    _state = IndexState.Valid
                }
            }
        }

        _state = IndexState.End
        return false
    }

    private fun scanEmptyIndexes(): Boolean {
        val maxEmptyCount = _endIndex - _current
        val emptyCount = scanner.getNextEmptyCount(_current, maxEmptyCount)
        require(emptyCount >= 0)

        _current += emptyCount

        return emptyCount > 0
    }

    private fun scanValidIndexes(): Boolean {
        val minValidCount = _endIndex - _current
        _validCount = scanner.getNextValidCount(_current, minValidCount)
        return _validCount > 0
    }

    private var _validCount: Long = 0

    private fun hasNextIndex(): Boolean {
        // next
        _current++
        _validCount--

        if (_validCount <= 0) {
            _hasValidIndex = false
            return false
        }
        return true
    }

    override fun nextLong(): Long {
        return _current
    }


    private enum class IndexState {
        Init,
        /**
         * 下一个元素在有效区段
         */
        Valid,
        /**
         * 下一个元素在无效区段
         */
        Empty,
        End
    }
}
