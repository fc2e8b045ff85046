/*
 * Identifies a transaction by id and reports whether it is closed.
 */
package kd.bos.olapServer2.transactions

interface ITransactionVersion {
    val id: Long
    val isClosed: Boolean
}
