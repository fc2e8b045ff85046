/*
 * Exposes replication operations as thin wrappers. They read and save the recovery LSN range in a
 * control file, dump redo records to text via RedoParser, and run full backup and recovery on a
 * workspace. That workspace is opened from the metadata read at databasePath. Each call builds its
 * own objects, so calls share no state.
 */
package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.replication.ControlConfig
import kd.bos.olapServer2.storages.OlapWorkspace

class ReplicationTool {

    fun readLSNControl(controlFilePath: String): Pair<Long, Long>? {
        // Returns null when the control file does not exist; otherwise the saved start and end
        // LSNs, as first and second.
        return if (fileSafeConstructor(controlFilePath).exists()) {
            val controlConfig = ControlConfig.readControlConfig(controlFilePath)
            Pair(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
        } else null
    }

    fun updateLSNControl(controlFilePath: String, recoveryStartLSN: Long, recoveryEndLSN: Long) {
        val controlConfig = ControlConfig(recoveryStartLSN, recoveryEndLSN)
        controlConfig.save(controlFilePath)
    }

    fun parseRedo(startLSN: Long, endLSN: Long, redoPath: String, parseFilePath: String) {
        val parser = RedoParser(startLSN, endLSN, redoPath, parseFilePath)
        parser.parse()
    }

    fun totalBackup(databasePath: String, backupPath: String) {
        val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(databasePath), databasePath)
        val backupDir = fileSafeConstructor(backupPath)
        // An existing file at backupPath is rejected; a missing directory is created, with its
        // parents, before backupOlap runs.
        if(backupDir.isFile){
            throw RuntimeException("$backupPath is a file, but required a directory.")
        }else if(!backupDir.exists()){
            backupDir.mkdirs()
        }

        olapWorkspace.backupOlap(backupPath)
    }

    fun totalRecovery(backupPath: String, databasePath: String) {
        val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(databasePath), databasePath)
        CancellableToken.withCancellable({
            olapWorkspace.totalRecovery(backupPath)
        })
    }
}
