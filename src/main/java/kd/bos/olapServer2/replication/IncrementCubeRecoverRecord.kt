/*
 * Restores a cube from an incremental backup file during recovery. The file is found in the
 * recovery directory by cube name and page LSN. It is then streamed into a RecoveryCommandExecutor
 * that runs under the workspace root path for this record's cube id.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.nio.file.Paths

import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.RecoveryCommandExecutor
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.storages.OlapWorkspace

class IncrementCubeRecoverRecord(head: RedoRecordHead, body: ByteBuffer) : CubeRecoverRecord(head, body) {
    override fun recoveryCube(olapWorkspace: OlapWorkspace, recoveryFilesPath: String, pageLsn: Long) {
        val cubeBackupFile = recoveryFilesPath.let {
            Paths.get(
                it,
                "${cubeName}_$pageLsn.backup",
            )
        }.toFile()
        val info = RecoveryCommandInfo(cubeName, DirectFile())
        RecoveryCommandExecutor(
            olapWorkspace,
            info,
            cubeName,
            olapWorkspace.rootPath,
            webInputStream = cubeBackupFile.inputStream(),
            cubeId = cubeId,
        ).run()
    }
}
