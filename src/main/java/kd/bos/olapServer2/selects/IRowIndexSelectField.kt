/*
 * Select field whose value is its current row index, boxed as Long.
 */
package kd.bos.olapServer2.selects

interface IRowIndexSelectField : ISelectField {
    val current: Long

    override fun getCurrentValue(): Any? {
        return current
    }
}
