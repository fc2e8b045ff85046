/*
 * Measure select field whose getCurrentValue returns current unchanged, including null.
 */
package kd.bos.olapServer2.selects

interface IMeasureSelectField : ISelectField {
    val current: Any?
    override fun getCurrentValue(): Any? {
        return this.current
    }
}
