package kd.bos.olapServer2.server

import java.io.ByteArrayOutputStream

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.query.SelectCommandExecutor
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * Runs a select command against the given cube workspace and returns the entire result as one
 * string.
 */
internal class OlapServerQueryClosure(private val selectCommand: SelectCommandInfo, private val server: OlapServer) : (CubeWorkspace, CommandContext) -> String {

    public override fun invoke(cubeWorkspace: CubeWorkspace, context: CommandContext): String {
        val executor: SelectCommandExecutor = SelectCommandExecutor(selectCommand,server.olapWorkspace,
                cubeWorkspace)

        // The result is buffered in memory, and use closes the stream even when buildResult
        // throws.
        ByteArrayOutputStream().use {
            executor.buildResult(it)
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            return it.toString()
        }
    }

}
