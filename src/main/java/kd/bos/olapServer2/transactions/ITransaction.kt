/*
 * Activity that ends by commit or rollback and exposes its status.
 */
package kd.bos.olapServer2.transactions

interface ITransaction: IActivity {
    fun commit()
    fun rollback()
    val state: TransactionStatus
}
