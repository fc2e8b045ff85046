/*
 * A named entry in MetricLinkedList's chain. currentValue starts as initValue, and equality
 * compares only the name.
 */
package kd.bos.olapServer2.common

class MetricNode(val name: String, val initValue: Any?) {
    var currentValue: Any?
    var next: MetricNode? = null
    override fun equals(other: Any?): Boolean {
        val metric = other as MetricNode
        if (this.name == metric.name) {
            return true
        }
        return false
    }

    init {
        this.currentValue = initValue
    }
}
