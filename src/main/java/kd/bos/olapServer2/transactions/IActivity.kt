/*
 * Closeable activity bound to a transaction version.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

interface IActivity: Closeable {
    val version: ITransactionVersion
}
