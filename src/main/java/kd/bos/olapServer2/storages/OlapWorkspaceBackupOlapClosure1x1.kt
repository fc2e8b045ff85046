/*
 * Backs up one cube workspace into backupFile by running CubeBackup over the file's output stream
 * with the given lock and the workspace root path, then closes both.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.File

import kd.bos.olapServer2.backup.CubeBackup
import kd.bos.olapServer2.common.safeOutputStream

internal class OlapWorkspaceBackupOlapClosure1x1(private val backupFile:File, private val workspace:OlapWorkspace):  (CubeWorkspace, Closeable) -> Unit{
    override fun invoke(cubeWorkspace:CubeWorkspace, lock:Closeable){
        backupFile.safeOutputStream().use {
            outputStream->
            CubeBackup(cubeWorkspace, outputStream, lock, workspace.rootPath).use {
                backup->
                backup.backup()
            }
        }

    }

}
