/*
 * A redo record that carries a transaction status next to the common record fields.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.transactions.TransactionStatus

interface ITranStatusRecord : IRedoRecord {
    val tranStatus: TransactionStatus
}
