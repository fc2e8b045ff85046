/*
 * Runs the body against the sandbox workspace, but first throws an exception naming the cube if
 * the sandbox is already closed.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.tools.Res

internal class OlapWorkspaceEnterSandboxClosure(private val sandbox:CubeWorkspace, private val cubeName:String, private val body: (cubeWorkspace:CubeWorkspace) -> Any?):  () -> Any?{
    override fun invoke(): Any? {
        if(sandbox.isClosed){
            throw Res.getRuntimeException(Res.OlapWorkspaceException_4, cubeName)
        }
        return body(sandbox)
    }

}
