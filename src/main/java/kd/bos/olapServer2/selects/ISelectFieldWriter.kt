/*
 * Writes out the current value of the select field that getField returns.
 */
package kd.bos.olapServer2.selects

interface ISelectFieldWriter {
    fun getField(): ISelectField

    fun write()
}
