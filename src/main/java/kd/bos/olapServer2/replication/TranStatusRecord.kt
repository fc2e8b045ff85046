/*
 * Wraps a redo record of type TranStatus. The header supplies type, cube id and transaction id,
 * and the body's next byte is decoded once at construction into a TransactionStatus. isOlapLevel
 * starts false and can only be changed inside this class.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import kd.bos.olapServer2.transactions.TransactionStatus

class TranStatusRecord(
        val head: RedoRecordHead,
        val body:ByteBuffer
) : ITranStatusRecord {
    private val _transactionStatus: TransactionStatus;
    override var isOlapLevel: Boolean = false
        private set

    init {
        _transactionStatus = readTranStatus()
    }

    private fun readTranStatus(): TransactionStatus {
        // A record of any other type fails with IllegalArgumentException. The get advances the
        // body buffer's position by one byte.
        require(head.type == RedoType.TranStatus)
        val byte = body.get()
        return TransactionStatus.byteToTranStatus(
                byte
        )
    }

    override val redoType: RedoType get() {
        return head.type
    }

    override val cubeId: Int get() {
        return head.cubeId
    }

    override val tid: Long get() {
        return head.tid
    }

    override val tranStatus: TransactionStatus get() {
        return _transactionStatus
    }

    override fun toString(): String {
        val builder = StringBuilder()
                .append("cubeID: ").append(head.cubeId)
                .append(", tid: ").append(head.tid).append(", ")
                .append(tranStatus).append('\n')
        return builder.toString()
    }
}
