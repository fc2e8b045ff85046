/*
 * Resolves rows of a segment stored as runs: an array of (start row, value) entries sorted by
 * start, where a row takes the value of the last entry starting at or before it. Subclasses supply
 * readIndex, readValue and rkArrayCount; switchSegment must run first and clears a cache mapping
 * the last located rows [_lastLiIndex, _lastHiIndex) to an entry, so ascending reads skip
 * searching. On a miss, lookup scans up to eight entries forward, then binary-searches, then scans
 * the last few entries linearly.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kotlin.math.min

/**
 * 用于 RK 类型的最小段，即左闭右开
 */
sealed class MinSegmentRK : AbstractMinSegment() {

    override fun switchSegment(newBuffer: IByteBuffer) {
        buffer = newBuffer
        _lastLiIndex = Int.MAX_VALUE
        _lastHiIndex = -1
        _lastArrayIndex = -1
    }

    override fun get(segmentRowIndex: Int): Int {
        val b = buffer
        return readValue(b, getArrayIndex(b, segmentRowIndex))
    }

    override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
        val b = buffer
        var nextIndex:Int
        var rangEndIndex : Int
        var currentValue = 0
        var startArrayIndex = getArrayIndex(b, startSegmentRowIndex)
        val arrayCount = _rkArrayCount

        var index = startSegmentRowIndex
        while (index <= endSegmentRowIndex) {
            // Each pass covers one run, ending at the next entry's start or at endSegmentRowIndex
            // + 1, whichever comes first; e.g. entries (0, 7) and (3, 9) with rows 1 to 4 at
            // destPos 0 put 7 in slots 0 and 1 and 9 in slots 2 and 3.
            currentValue = readValue(b, startArrayIndex)
            if (++startArrayIndex < arrayCount) {
                val tempIndex = readIndex(b, startArrayIndex)
                if (tempIndex > endSegmentRowIndex) {
                    nextIndex = endSegmentRowIndex + 1
                } else {
                    nextIndex = tempIndex
                }
            } else {
                nextIndex = endSegmentRowIndex + 1
            }
            rangEndIndex = nextIndex

            //用当前区段的值填充结果
            for (j in destPos + (index - startSegmentRowIndex) until destPos + (rangEndIndex - startSegmentRowIndex)) {
                result[j] = currentValue
            }

            index = rangEndIndex
        }
    }

    /**
     * 获取buffer的第[arrayIndex]号数组元素，是区段起始索引
     */
    protected abstract fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int

    /**
     * 获取buffer的第[arrayIndex]号数组元素，是区段值
     */
    protected abstract fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int

    /**
     * Window size below which binarySearch stops halving and scans linearly.
     */
    protected abstract fun getCpuL1CacheCount() : Int

    /**
     * Set by subclasses in switchSegment; readIndex is called with arrayIndex up to this count, so
     * there it must give a start past every row.
     */
    protected var rkArrayCount : Int
        get() = _rkArrayCount
        set(value) {
            _rkArrayCount = value
        }
    private var buffer: IByteBuffer = EmptyByteBuffer
    private var _rkArrayCount = -1
    private var _lastLiIndex = Int.MAX_VALUE
    private var _lastHiIndex = -1
    private var _lastArrayIndex = -1

    private fun getArrayIndex(buffer: IByteBuffer, index: Int): Int {
        // A row before the cached range restarts from entry 0 through firstSearch; one beyond it
        // resumes after the cached entry.
        return if (index >= _lastLiIndex) {
            if (index < _lastHiIndex) {
                _lastArrayIndex
            } else if (index == _lastHiIndex) {
                //正好是下一个区段的起始位置
                _lastArrayIndex + 1
            } else {
                // index > _lastHiIndex
                sequentialSearch(buffer, _lastArrayIndex + 1, _rkArrayCount, index)
            }
        } else {
            firstSearch(buffer, index)
        }
    }

    private fun firstSearch(buffer: IByteBuffer, targetIndex: Int): Int {
        return if (targetIndex == 0) {
            // Row 0 maps to entry 0 without reading, so entry 0 must start at row 0.
            resetArrayIndexCache(0, 0, 0)
        } else {
            sequentialSearch(buffer, 0, _rkArrayCount, targetIndex)
        }
    }

    private fun resetArrayIndexCache(arrayIndex: Int, index: Int, targetIndex: Int): Int {
        // Caches [targetIndex, index) as entry arrayIndex - 1, where index is the start of entry
        // arrayIndex; an exact match returns arrayIndex, and a repeat lookup of that row hits the
        // index == _lastHiIndex branch.
        _lastLiIndex = targetIndex
        return if (index > targetIndex) {
            _lastHiIndex = index
            _lastArrayIndex = arrayIndex - 1
            arrayIndex - 1
        } else {
            _lastHiIndex = index
            _lastArrayIndex = arrayIndex - 1
            arrayIndex
        }
    }

    /**
     * 顺序查找，真正位置一定在[lo, hi]之间
     */
    private fun sequentialSearch(buffer: IByteBuffer, lo: Int, hi: Int, targetIndex: Int): Int {
        // Starts at lo + 1 because, for both callers, entry lo starts before the target.
        for (i in lo + 1..min(lo + 8, hi)) {
            val index = readIndex(buffer, i)
            if (index >= targetIndex) {
                return resetArrayIndexCache(i, index, targetIndex)
            }
        }

        return binarySearch(buffer, min(lo + 8, hi), hi, targetIndex)
    }

    /**
     * 二分查找，真正位置一定在[lo, hi]之间
     */
    private fun binarySearch(buffer: IByteBuffer, lo: Int, hi: Int, targetIndex: Int): Int {
        //二分查找
        var hi = hi
        var low = lo
        val maxBinarySearch = getCpuL1CacheCount()
        while (low + maxBinarySearch < hi) {
            val mid = (low + hi).ushr(1)
            val index = readIndex(buffer, mid)
            if (index < targetIndex) {
                low = mid + 1
            } else if (index > targetIndex) {
                hi = mid - 1
            } else {
                return resetArrayIndexCache(mid, index, targetIndex)
            }
        }

        while (low <= hi) {
            val index = readIndex(buffer, low)
            if (index >= targetIndex) {
                return resetArrayIndexCache(low, index, targetIndex)
            }
            low++
        }
        return resetArrayIndexCache(low, readIndex(buffer, low), targetIndex)
    }

}
