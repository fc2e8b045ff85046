/*
 * Hands out consecutive ranges of [0, count) from a shared atomic counter, so several callers can
 * claim segments without overlap until all are used.
 */
package kd.bos.olapServer2.query

import java.util.concurrent.atomic.AtomicLong

internal class Spliterator(val count: Long, val segmentLength: Long = defaultSegmentLength) {

    private val _usedCount = AtomicLong()

    init {
        require(count >= 0)
        require(segmentLength > 0)
    }

    @Suppress("NAME_SHADOWING")
    fun nextRange(): Range {
        val end = _usedCount.addAndGet(segmentLength)
        val start = end - segmentLength
        return when {
            start >= count -> Range.empty
            // With count 10 and segmentLength 4, calls give (0,4), (4,4), then (8,2) from the else
            // branch, then empty; start < 0 covers the counter having wrapped past Long.MAX_VALUE.
            end in 0..count -> Range(start, segmentLength)
            start < 0 -> Range.empty
            else -> Range(start, count - start)
        }
    }

    companion object {
        var defaultSegmentLength = 1024L * 4
    }
}
