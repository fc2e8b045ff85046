package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException

class EmptyMeasureSelectField(private val measureName: String) : IMeasureSelectField {
    override fun getName(): String {
        return measureName
    }

    override val current: Any?
        get() = throw NotSupportedException()
}
