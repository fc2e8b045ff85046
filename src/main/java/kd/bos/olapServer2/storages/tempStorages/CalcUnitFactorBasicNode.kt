/*
 * Base pair of a factor id and its value, extended by both factor classes; toString prints both
 * fields.
 */
package kd.bos.olapServer2.storages.tempStorages

open class CalcUnitFactorBasicNode(val factorId : Int, val value: Any?) {


    override fun toString(): String
    {
        return "[factorId=$factorId,value=$value]"
    }

    companion object {
        /**
         * Shared instance with factor id 0 and a null value.
         */
        val empty = CalcUnitFactorBasicNode(0,null)
    }
}
