/*
 * Saves rows supplied as an iterator of value arrays into the given cube workspace. It first
 * records the waiting and entered query-lock states, in that order, then has a save executor built
 * from the save info and iterator write them.
 */
package kd.bos.olapServer2.server

import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.performanceStatistics.CommandExecuteState
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor

internal class OlapServerWriteClosure2( private val saveInfo: SaveCommandInfo, private val dataValuesList: Iterator<Array<Any?>>) : (CubeWorkspace, CommandContext) -> Unit {

    public override fun invoke(cubeWorkspace: CubeWorkspace, context: CommandContext){
        context.setTimeState(CommandExecuteState.waitingQueryLock)
        context.setTimeState(CommandExecuteState.enterQueryLock)
        val executor = SaveCommandExecutor(cubeWorkspace,this.saveInfo,this.dataValuesList)
        executor.write()
    }
}
