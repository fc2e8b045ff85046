/*
 * Presents two lists as one, with positions below the first list's count read from the first list
 * and all other reads and appends going to the second list. Both lists must also implement
 * IListEqualEx, since the casts below run at construction.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

internal class SplitMutableList<T>(firstList: IImmutableList<out T>, private val secondList: IMutableList<T>) :
    IMutableList<T>, IListEqualEx<T>, Flushable {
    private val firstList = firstList as IImmutableList<T>
    /**
     * Captured once, so later growth of the first list does not move the split.
     */
    private val splitCount: Long = this.firstList.count
    private val firstListEqualEx = this.firstList as IListEqualEx<T>
    private val secondListEqualEx = secondList as IListEqualEx<T>

    operator override fun get(index: Long): T {
        // Indices at or above splitCount are passed to secondList unchanged, not shifted by
        // splitCount.
        return if (index < splitCount) firstList[index] else secondList[index]
    }

    override val count: Long
        get() = secondList.count

    override fun add(value: T): Long {
        return secondList.add(value)
    }

    override fun isValueAtIndex(index: Long, value: T): Boolean {
        return if (index < splitCount) {
            firstListEqualEx.isValueAtIndex(index, value)
        } else {
            secondListEqualEx.isValueAtIndex(index, value)
        }
    }

    override fun flush() {
        (secondList as? Flushable)?.flush()
    }
}
