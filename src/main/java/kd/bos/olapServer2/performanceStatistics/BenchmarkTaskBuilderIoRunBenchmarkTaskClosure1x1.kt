/*
 * Ignores the index and hands each call the result of task.clone().
 */
package kd.bos.olapServer2.performanceStatistics

class BenchmarkTaskBuilderIoRunBenchmarkTaskClosure1x1(private val task: IOBenchmarkTask): (Int)->IOBenchmarkTask
{
    override fun invoke(index: Int): IOBenchmarkTask  = task.clone()
}
