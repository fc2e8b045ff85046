/*
 * Maps each thread index to a QueryBenchmarkTask built from selectCommandInfos at that index and
 * builder.ctx.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.tools.Res

class BenchmarkTaskBuilderQueryBenchmarkTaskClosure2x1(private val selectCommandInfos: List<SelectCommandInfo>, private val builder: BenchmarkTaskBuilder): (Int)->BenchmarkTask
{
    // builder.ctx is read on each call, not captured.
    override fun invoke(it: Int): BenchmarkTask = QueryBenchmarkTask(Res.QueryBenchmarkTaskName, selectCommandInfos[it], builder.ctx)
}
