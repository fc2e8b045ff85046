/*
 * Clones task with isRandom for each index and records every clone in taskList.
 */
package kd.bos.olapServer2.performanceStatistics

class BenchmarkTaskBuilderMultiThreadClosure(private val task: RunLengthBenchmarkTask, private val isRandom: Boolean, private val taskList: MutableList<RunLengthBenchmarkTask>): (Int)->RunLengthBenchmarkTask
{
    // Inside also, it names the clone, not the index parameter.
    override fun invoke(it: Int): RunLengthBenchmarkTask = task.clone(isRandom).also{ taskList.add(it) }
}
