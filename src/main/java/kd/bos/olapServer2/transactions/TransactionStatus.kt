/*
 * Gives each transaction status a one-byte code so it can be stored as a byte. byteToTranStatus
 * maps a code back to its status and throws a not-supported exception for any other byte.
 */
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.tools.Res

enum class TransactionStatus(val code: Byte) {
    Active(1),
    Committed(2),
    Aborted(3);

    companion object{
        fun byteToTranStatus(value:Byte): TransactionStatus {
                return when(value) {
                    1.toByte() -> Active
                    2.toByte() -> Committed
                    3.toByte() -> Aborted
                    else -> throw Res.getNotSupportedException(Res.TranStatusException_1,value)
            }
        }
    }
}
