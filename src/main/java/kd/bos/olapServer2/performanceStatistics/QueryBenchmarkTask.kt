/*
 * Times one select command against the provider's workspaces and writes the result into a reused
 * byte buffer.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.query.SelectCommandExecutor
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

class QueryBenchmarkTask(name: String, private val selectCommandInfo: SelectCommandInfo, ctx: BenchmarkContext) : BenchmarkTask(name, ctx) {
    override fun getStatisticCount(): Long {
        return 1L
    }

    private val _olapWorkspace: OlapWorkspace = ctx.dataProvaider.olapWorkspace
    private val _cubeWorkspace: CubeWorkspace = ctx.dataProvaider.cubeWorkspace
    private var _cache = ByteArray(1024)

    override fun execute() {
        // A new executor is built for each run, so no query state carries over between executions.
        val executor = SelectCommandExecutor(selectCommandInfo, _olapWorkspace, _cubeWorkspace)
        val outputStream = RecycledByteArrayOutputStream(_cache, null)
        outputStream.use {
            executor.buildResult(it)
        }
        // Keeps whatever array the stream ended with, so later runs start from that buffer.
        _cache = outputStream.array
    }
}
