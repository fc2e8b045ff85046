/*
 * Limits a parent reader to its first top rows, passing fields and close through to the parent.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection

internal class TopRowQueryReader(private val parent: IQueryReader, private val top: Long) : IQueryReader {
    init {
        require(top > 0) { "top value must equals or more than zero" }
    }

    override val selectFields: ISelectFieldCollection get() = parent.selectFields

    private var outputRowCount: Long = 0

    override operator fun next(): Boolean {
        // The count is tested before parent.next(), so the parent is never advanced past the
        // limit.
        if (outputRowCount < top && parent.next()) {
            ++outputRowCount
            return true
        }
        return false
    }

    override fun close() {
        parent.close()
    }
}
