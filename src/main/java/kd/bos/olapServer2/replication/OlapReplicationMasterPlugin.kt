/*
 * Connects replication to cube workspaces on a master node. The workspace plugin creates one cube
 * plugin per cube, and each cube plugin subscribes to two cube events. While the workspace is
 * master, row writers get a redo observer that logs data changes. Metadata updates are written as
 * redo records and flushed to sync slaves. For recovery commands, the recovery backup file is then
 * renamed after the flushed LSN.
 */
package kd.bos.olapServer2.replication

import java.io.File
import java.nio.file.Paths

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.RedoCubeDataObserver
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

import kotlin.reflect.KFunction

class OlapReplicationMasterPlugin(context: kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext, val replicationContext: ReplicationContext) :
    OlapWorkspaceBasicPlugin<OlapReplicationMasterPlugin.CubeReplicationMasterPlugin>(context, true) {
    private val olapContext: OlapWorkspacePluginContext = context

    override val key: Any? get() {
        return olapReplicationPluginKey
    }

    override val cubePluginKey: Any get() {
        return CubeReplicationMasterPluginKey
    }

    /**
     * Each cube plugin gets the workspace context saved at construction and the shared replication
     * context.
     */
    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeReplicationMasterPlugin {
        return CubeReplicationMasterPlugin(olapContext, context, replicationContext)
    }

    class CubeReplicationMasterPlugin(olapContext: kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext, context: CubeWorkspacePluginContext, replicationContext: ReplicationContext) : CubeWorkspacePlugin(context) {
        override val key: Any? get() {
            return CubeReplicationMasterPluginKey
        }

        init {
            // The master check runs on every event, not once at subscription, so a role change
            // applies without re-registering handlers.
            context.inputRowWriterCreating += { sender, e ->
                if (replicationContext.workspace.isMaster()) {
                    val node = replicationContext.workspace.currentNode.value
                    // A master workspace whose current node is not a ReplicationMaster fails here
                    // with IllegalArgumentException.
                    require(node is ReplicationMaster)
                    e.registerObserver(
                        RedoCubeDataObserver(
                            LocalRedo(node),
                            e.dataObserverContext
                        )
                    )
                }
            }
            context.cubeWorkspace.metadataUpdated += { sender, e ->
                if (replicationContext.workspace.isMaster()) {
                    val node = replicationContext.workspace.currentNode.value
                    require(node is ReplicationMaster)
                    val cubeId = context.cubeId
                    // A Cube create command uses the bitwise-inverted id, for example 5 becomes
                    // -6, so its record is told apart from other commands on the same cube. All
                    // other commands keep the plain id.
                    val realCubeId =
                        e.commandInfo.let {
                            when (it) {
                                is MetadataCommandInfo ->
                                    when (it.metadataType) {
                                        MetadataTypes.Cube ->
                                            when (it.action) {
                                                CommandTypes.create -> cubeId.inv()
                                                else -> cubeId
                                            }

                                        else -> cubeId
                                    }

                                else -> cubeId
                            }
                        }
                    // A recovery record stores the inverted cube id, the cube name and the
                    // recovery file name as UTF-8 bytes. The flush must finish before the rename,
                    // because the file is named after the LSN that the flush returns.
                    if (e.commandInfo is RecoveryCommandInfo) {
                        val localRedo = LocalRedo(node)
                        localRedo.addCubeRecoverRecord(
                            e.transactionId,
                            cubeId.inv(),
                            context.cubeWorkspace.metadata.name.encodeToByteArray(),
                            e.recoveryFileName!!.encodeToByteArray()
                        )
                        val recoveryLSN = localRedo.flushSyncSlaves()
                        renameRecoveryFile(
                            recoveryLSN,
                            replicationContext.workspace.currentNode.conf._node.redoPath,
                            e.recoveryFileName!!,
                            context.cubeWorkspace.metadata.name
                        )
                    } else if (e.commandInfo is MetadataCommandInfo) {
                        val localRedo = LocalRedo(node)
                        localRedo.addDDLRecord(
                            e.transactionId,
                            realCubeId,
                            e.commandInfo.toString()
                        )
                        // A DDL record carries the command as the text from its toString, with no
                        // separate encoding.
                        localRedo.flushSyncSlaves()
                    }
                }
            }
        }

        /**
         * Finds the recovery file in the recovery folder under the redo path and renames it to
         * cubeName_LSN.backup. For example, cube sales flushed at LSN 4096 gives
         * sales_4096.backup. It throws a runtime exception if the file is missing or the rename
         * returns false.
         */
        private fun renameRecoveryFile(recoveryLSN: Long, redoPath: String, recoveryFileName: String, cubeName: String) {
            val baseDir = RecoveryFiles.getOrCreatePath(redoPath)
            val tempFilePath = Paths.get(baseDir, recoveryFileName).toString()
            val backupFile = File(tempFilePath)
            if (!backupFile.exists()) {
                throw Res.getRuntimeException("error,recovery backupFile[${backupFile.absolutePath}] not exist.")
            }
            val fileName = "${cubeName}_${recoveryLSN}.backup"
            FileTools.rename(backupFile, fileName).also {
                if (!it) {
                    throw Res.getRuntimeException("error,recovery backupFile[${backupFile.absolutePath}] rename failed.")
                }
            }
        }
    }

    companion object {
        /**
         * Each key is the Java class of a constructor reference, giving each plugin type its own
         * lookup key.
         */
        val olapReplicationPluginKey: Class<KFunction<OlapReplicationMasterPlugin>> = (::OlapReplicationMasterPlugin).javaClass
        private val CubeReplicationMasterPluginKey: Class<KFunction<CubeReplicationMasterPlugin>> = (::CubeReplicationMasterPlugin).javaClass
    }
}
