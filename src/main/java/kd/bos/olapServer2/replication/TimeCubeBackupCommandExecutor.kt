/*
 * Runs a point-in-time backup of one cube. It first refuses a requested time later than now, then
 * reads the backup and redo directories from the current node's configuration and parses the
 * comma-separated ids to skip. It hands all of these to TimeCubeBackup, which writes to the given
 * output stream; the backup is closed by use even when backup() throws.
 */
package kd.bos.olapServer2.replication

import java.io.OutputStream
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class TimeCubeBackupCommandExecutor(
    private val replicationWorkspace: ReplicationWorkspace,
    private val cubeName: String,
    private val commandInfo: TimeBackupCommandInfo,
    private val outputStream: OutputStream
) {

    fun run() {
        val currentTime = System.currentTimeMillis()
        // A target time in the future is refused, and both times appear in the message formatted
        // as yyyy-MM-dd HH:mm:ss.
        if (commandInfo.time > currentTime) {
            throw Res.getRuntimeException(
                Res.TimeCubeBackupCommandExecutorException_1,
                *arrayOf<Any>(
                        TimeUtil.toDateString(commandInfo.time, TimeUtil.timeSdf),
                        TimeUtil.toDateString(currentTime, TimeUtil.timeSdf))
            )
        }

        val nodeConf = replicationWorkspace.currentNode.conf.`_node`
        val backupPath = nodeConf.backupPath
        val redoPath = nodeConf.redoPath

        val ignoreTidSet = try {
            if (commandInfo.ignoreIds.isNotEmpty()) {
                // For example "3,7" gives {3, 7}. Any entry that is not a plain Long, such as a
                // blank from "3,,7" or " 7", fails the whole parse and is rethrown with the raw
                // text.
                commandInfo.ignoreIds.split(",").map { it.toLong() }.toHashSet()
            } else {
                HashSet<Long>()
            }
        } catch (ex: Exception) {
            throw OlapRuntimeException("time backup error,ignoreIds[${commandInfo.ignoreIds}] parse failed.")
        }

        TimeCubeBackup(
                replicationWorkspace.olapWorkspace,
                backupPath,
                redoPath,
                cubeName,
                commandInfo.time,
                ignoreTidSet,
                outputStream
        ).use {
            it.backup()
        }
    }
}
