/*
 * Runs a select command against the given cube workspace and hands the result to the consumer
 * given at construction, which is typed to take arrays of nullable values. Nothing is returned,
 * and the command context is not used.
 */
package kd.bos.olapServer2.server

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.query.SelectCommandExecutor
import kd.bos.olapServer2.storages.CubeWorkspace

internal class OlapServerQueryClosure2( private val selectCommand: SelectCommandInfo,
                                           private val server: OlapServer,
                                           private val consumer:(Array<out Any?>)->Unit) : (CubeWorkspace, CommandContext) -> Unit {

    public override fun invoke(cubeWorkspace: CubeWorkspace, context: CommandContext){
        val executor: SelectCommandExecutor = SelectCommandExecutor(selectCommand,server.olapWorkspace,
                cubeWorkspace)
        executor.buildResult(consumer)
    }

}
