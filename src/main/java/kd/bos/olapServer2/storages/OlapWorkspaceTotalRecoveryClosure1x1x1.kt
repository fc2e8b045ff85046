/*
 * Restores one cube by streaming its backup file into CubeRecovery under the entry's id. It then
 * checks that the workspace metadata maps that id back to the expected cube name.
 */
package kd.bos.olapServer2.storages

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream

import kd.bos.olapServer2.backup.CubeRecovery
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.tools.Res

internal class OlapWorkspaceTotalRecoveryClosure1x1x1(private val cubeBackupFile:File, private val workspace:OlapWorkspace, private val cubeEntry: CubeEntry, private val cubeName:String):  () -> Unit{
    override fun invoke(){
        DataInputStream(FileInputStream(cubeBackupFile)).use {
            input->
            CubeRecovery(workspace, cubeName, workspace.rootPath, input,cubeEntry.id).recovery()
        }
        // If no name is found, recovery registered nothing under the id. A different name means
        // the cube came back under another name. Either case raises a resource-message exception.
        val actualCubeName = workspace.metadata.cubes.tryGetCubeNameById(cubeEntry.id)
            ?:throw Res.getRuntimeException(Res.OlapWorkspaceException_8, cubeEntry.id, cubeEntry.name)

        if(cubeName != actualCubeName){
            throw Res.getRuntimeException(Res.OlapWorkspaceException_9, cubeEntry.id, cubeEntry.name, actualCubeName)
        }
    }
}
