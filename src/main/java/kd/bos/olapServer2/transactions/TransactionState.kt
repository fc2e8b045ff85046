/*
 * Lists the lifecycle states Active, Committed and Aborted, without byte codes.
 */
package kd.bos.olapServer2.transactions

enum class TransactionState {
    Active,
    Committed,
    Aborted
}
