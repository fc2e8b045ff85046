/*
 * Runs one backup request by building a CubeBackup over the workspace and streaming it to the web
 * output. The use block closes the backup items even if backup throws.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.io.OutputStream

import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace

class BackupCommandExecutor(
    command: BackupCommandInfo,
    private val cubeWorkspace: CubeWorkspace,
    private val webStream: OutputStream,
    private val metadataReadLock: Closeable,
    private val rootPath: String
) {
    fun run() {
        CubeBackup(cubeWorkspace, webStream, metadataReadLock, rootPath).use {
            it.backup()
        }
    }
}
