/*
 * Runs the stored computing command against the server's olap workspace and the cube workspace it
 * is invoked with. The command context argument is not used, and nothing is returned.
 */
package kd.bos.olapServer2.server

import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.storages.CubeWorkspace

internal class OlapServerComputingClosure(private val computingCommand: ComputingCommandInfo, private val server: OlapServer) : (CubeWorkspace, CommandContext) -> Unit {

    public override fun invoke(cubeWorkspace: CubeWorkspace, context: CommandContext){
        val executor: ComputingCommandExecutor = ComputingCommandExecutor(this.computingCommand,this.server.olapWorkspace,cubeWorkspace)
        executor.run()
    }

}
