/*
 * Binds override data to a numeric id, where id 0 marks the target.
 */
package kd.bos.olapServer2.computingEngine

class Factor(val data: OverrideData, val id: Int) {
    val isTarget: Boolean
        get() = id == 0

    override fun toString(): String {
        return "$id: $data"
    }
}
