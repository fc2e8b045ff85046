/*
 * Placeholder measure field that carries only a name; reading current, and so getCurrentValue,
 * throws NotSupportedException.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException

class EmptyMeasureSelectField(private val measureName: String) : IMeasureSelectField {
    override val name: String get() {
        return measureName
    }

    override val current: Any?
        get() = throw NotSupportedException()
}
