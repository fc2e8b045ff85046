/*
 * Pairs a measure metadata object with a real measure field and forwards its current value.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Measure

class MeasureSelectFieldProxy(
    val dimension: Measure,
    realField: IMeasureSelectField
) : SelectFieldProxy<IMeasureSelectField>(realField), IMeasureSelectField {
    override val current: Any? get() {
        return realField.current
    }
}
