/*
 * Bundles a replication node with its configuration and context; closing the proxy closes only the
 * wrapped node.
 */
package kd.bos.olapServer2.server

import java.io.Closeable

import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext

class ReplicationNodeProxy( val conf: ReplicationConf, val value: IReplicationNode, val context:ReplicationContext) : Closeable{

    override fun close() = value.close()
}
