/*
 * Closes a cube workspace, storing any Exception in the shared reference instead of throwing it.
 */
package kd.bos.olapServer2.storages

import java.util.concurrent.atomic.AtomicReference

internal class OlapWorkspaceCloseClosure1x1(private val cubeWorkspace:CubeWorkspace, private val ex:AtomicReference<Exception?>):  () -> Unit{
    override fun invoke(){
        try {
            cubeWorkspace.close()
        }catch (vex:Exception){
            ex.set(vex)
        }
    }
}
