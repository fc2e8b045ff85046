/*
 * Extends CommandContext with a BenchmarkThroughput and a data provider for benchmark runs, and
 * exposes the states in BenchmarkTaskBuilder.allBenchmarkStates as its command execute states by
 * size and index.
 */
package kd.bos.olapServer2.performanceStatistics

/// <summary>
/// Описание контекста выполнения тестов
/// </summary>
class BenchmarkContext(dataProvaider: BenchmarkDataProvider) : CommandContext() {
    val benchmarkThroughput: BenchmarkThroughput = BenchmarkThroughput()
    val dataProvaider: BenchmarkDataProvider = dataProvaider

    override fun getCommandExecuteStateSize(): Int {
        return BenchmarkTaskBuilder.allBenchmarkStates.size
    }

    override fun getCommandExecuteState(index: Int): CommandExecuteState {
        return BenchmarkTaskBuilder.allBenchmarkStates[index]
    }
}
