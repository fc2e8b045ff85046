/*
 * A slave replication node that offers both total and incremental backup.
 */
package kd.bos.olapServer2.replication

interface IReplicationSlave : IReplicationNode {
    fun totalBackup()
    fun incrementBackup()
}
