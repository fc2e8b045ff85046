/*
 * Maps a thread index to a ComputingBenchmarkTask for that index's command info and the builder's
 * ctx.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.tools.Res

class BenchmarkTaskBuilderFelComputingBenchmarkRunTaskClosure(private val computingCommandInfos: List<ComputingCommandInfo>, private val builder: BenchmarkTaskBuilder): (Int)->ComputingBenchmarkTask
{
    // builder.ctx is read on each call, not captured when the closure is made.
    override fun invoke(threadIndex: Int): ComputingBenchmarkTask = ComputingBenchmarkTask(Res.ComputingBenchmarkTaskName, computingCommandInfos[threadIndex], builder.ctx)
}
