/*
 * The base for replication nodes: they can be started and closed and report display info as a map.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.HashMap

interface IReplicationNode : Closeable {
    fun start()
    fun getDisplayInfo():HashMap<String,Any>
}
