/*
 * A master replication node: it merges buffers into a Long result and syncs slaves up to a point.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

interface IReplicationMaster : IReplicationNode {
    fun tryMerge(buffer: ByteBuffer): Long
    fun syncSlaves(syncPoint: Long)
    fun incrementBackup()
}
