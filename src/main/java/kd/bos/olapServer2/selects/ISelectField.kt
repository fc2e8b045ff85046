/*
 * Named select field that reports its current value, which may be null.
 */
package kd.bos.olapServer2.selects

interface ISelectField {
    val name: String

    fun getCurrentValue(): Any?
}
