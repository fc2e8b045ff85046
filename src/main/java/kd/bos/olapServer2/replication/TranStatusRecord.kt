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
        require(head.type == RedoType.TranStatus)
        val byte = body.get()
        return TransactionStatus.byteToTranStatus(
                byte
        )
    }

    override fun getRedoType(): RedoType {
        return head.type
    }

    override fun getCubeId(): Int {
        return head.cubeId
    }

    override fun getTid(): Long {
        return head.tid
    }

    override fun getTranStatus(): TransactionStatus {
        return _transactionStatus
    }

    override fun toString(): String {
        val builder = StringBuilder()
                .append("cubeID: ").append(head.cubeId)
                .append(", tid: ").append(head.tid).append(", ")
                .append(getTranStatus()).append('\n')
        return builder.toString()
    }
}
