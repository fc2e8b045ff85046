/*
 * Read-only activity, adding nothing beyond version and close.
 */
package kd.bos.olapServer2.transactions

interface IReadActivity: IActivity {
}
