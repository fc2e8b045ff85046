/*
 * Exposes a command's transaction version, state, execution time and state/time pairs.
 */
package kd.bos.olapServer2.performanceStatistics

interface ICommandContext : Iterable<Pair<CommandExecuteState, Long>> {
    val transactionVersion: Long


    fun getState(): CommandExecuteState

    fun executeTime(): Long
}
