/*
 * Dimension select field whose value is the current member position; getCurrentValue returns it
 * boxed.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension

interface IDimensionSelectField : ISelectField {
    val dimension: Dimension
    val current: Int // 当前成员位置
    override fun getCurrentValue(): Any? {
        return current
    }
}
