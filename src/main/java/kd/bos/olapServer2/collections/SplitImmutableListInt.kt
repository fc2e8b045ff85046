/*
 * Joins two int lists at the first list's count, reading lower indices from the first list and the
 * rest from the second, and closes whichever of them are Closeable.
 */
package kd.bos.olapServer2.collections

import java.io.Closeable

class SplitImmutableListInt : IImmutableListInt, Closeable {
    private val firstList: IImmutableListInt
    private val secondList: IImmutableListInt
    override val count: Long
        get() = secondList.count
    private val splitCount: Long

    constructor(firstList: IImmutableListInt, secondList: IImmutableListInt) {
        this.firstList = firstList
        this.secondList = secondList
        this.splitCount = firstList.count
    }

    override operator fun get(index: Long): Int {
        return if (index < splitCount) firstList[index] else secondList[index]
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        // A range wholly on one side of the split goes to that list in one batch; a range that
        // crosses the split falls back to the interface's default batchGet.
        if (end < splitCount) firstList.batchGet(start, end, result)
        else if (start >= splitCount) secondList.batchGet(start, end, result)
        else super.batchGet(start, end, result)
    }

    override fun close() {
        (firstList as? Closeable)?.close()
        (secondList as? Closeable)?.close()
    }
}
