/*
 * Turns the shared iterator's current added-row position into a row index by passing it through
 * RowIndexUtil together with the fixed PARTITION_ID, and publishes it under the name __rowIndex__.
 */
package kd.bos.olapServer2.query.sandboxs

import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.storages.RowIndexUtil

class SandboxAddedRowIndexSelectField(private val realRowIndexIterator: IRowIndexIterator) : IRowIndexSelectField {

    override val current: Long
        get() = RowIndexUtil.getRowIndex(PARTITION_ID, realRowIndexIterator.current)

    override val name: String
        get() = "__rowIndex__"

    companion object {
        private const val PARTITION_ID = 8388607
    }
}
