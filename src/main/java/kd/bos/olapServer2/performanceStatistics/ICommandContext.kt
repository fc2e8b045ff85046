package kd.bos.olapServer2.performanceStatistics

interface ICommandContext : Iterable<Pair<CommandExecuteState, Long>> {
    fun getTransactionVersion(): Long


    val state: CommandExecuteState

    fun executeTime(): Long
}
