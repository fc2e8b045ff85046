/*
 * Measure field that reads its value from a column list at the row index the row iterator
 * currently holds.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.query.IRowIndexIterator

class MeasureSelectField(
    private val measureName: String,
    list: IImmutableList<out Any?>,
    private val rowIndexItr: IRowIndexIterator
) : IMeasureSelectField {
    private val list: IImmutableList<Any>

    init {
        this.list = list as IImmutableList<Any>
    }

    override val name: String get() {
        return measureName
    }

    override val current: Any? get() {
        // Evaluated on each access, so the value follows the iterator with no caching.
        return list.get(rowIndexItr.current)
    }
}
