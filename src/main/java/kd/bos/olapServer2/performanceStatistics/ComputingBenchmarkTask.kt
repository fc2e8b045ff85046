/*
 * A benchmark task that runs a single computing command against the OLAP and cube workspaces taken
 * from the benchmark context's data provider. Each call to execute counts as one statistic.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class ComputingBenchmarkTask(name: String, private val computingCommandInfo:ComputingCommandInfo, ctx: BenchmarkContext):BenchmarkTask(name,ctx) {

    private val _olapWorkspace:OlapWorkspace
    private val _cubeWorkspace:CubeWorkspace

    override fun getStatisticCount(): Long {
        return 1
    }

    /**
     * Both workspaces are read once at construction, so every execute call runs against the same
     * pair.
     */
    init {
        _olapWorkspace = ctx.dataProvaider.olapWorkspace
        _cubeWorkspace = ctx.dataProvaider.cubeWorkspace
    }

    /**
     * A new ComputingCommandExecutor is built on each call and run synchronously.
     */
    override fun execute() {
        with(ComputingCommandExecutor(computingCommandInfo, _olapWorkspace, _cubeWorkspace)){
                run()

        }
    }


}
