/*
 * Extends the factor pair with a Long next field; the short constructor and empty both set next to
 * 0, with empty also using id 0 and a null value.
 */
package kd.bos.olapServer2.storages.tempStorages

class CalcUnitFactorNode(val next: Long, factorId: Int, value: Any?) : CalcUnitFactorBasicNode(factorId, value) {
    constructor(factorId: Int, value: Any?) : this(0, factorId, value)

    override fun toString(): String {
        return "[next=$next,factorId=$factorId,value=$value]"
    }

    companion object {
        val empty = CalcUnitFactorNode(0, 0, null)
    }
}
