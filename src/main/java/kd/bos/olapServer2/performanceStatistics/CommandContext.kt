/*
 * Keeps one LongArray slot per command execute state, indexed by the state's index: slot 0 is read
 * as the start nanoTime, time states hold offsets from it, and -1 marks unset slots. getState
 * reports the latest set time-type state; iteration exposes every slot.
 */
package kd.bos.olapServer2.performanceStatistics

open class CommandContext: Iterable<Pair<CommandExecuteState, Long>>, ICommandContext
{
    // 核心属性
    final override var transactionVersion: Long = -1L; private set
    // 辅助属性
    protected open fun getCommandExecuteState        (index: Int)     : CommandExecuteState = CommandExecuteState.allCommandExecuteStates[index]
    // Lookup and size must agree, since slots are addressed by state index.
    protected open fun getCommandExecuteStateSize(): Int = CommandExecuteState.allCommandExecuteStates.size

    // 核心字段
    private val _values : LongArray

    init
    {
        val size = getCommandExecuteStateSize()
        // A stored value of -1 would read as unset.
        _values = LongArray(size){ -1L }
        // Stores the absolute nanoTime; later time states are stored relative to slot 0.
        setState(CommandExecuteState.begin, System.nanoTime())
    }

    override fun getState(): CommandExecuteState
    {
        // Scans down from the highest index: with slots 0 and 3 set and state 3 time-type, state 3
        // is returned; non-time states are skipped.
        var index = getCommandExecuteStateSize()
        while (--index >= 0)
        {
            if (_values[index] == -1L) continue // 该状态没有被执行过
            val currentState = getCommandExecuteState(index)
            if (currentState.isTimeType) return currentState // 如果是时间类型状态, 返回它
        }
        return CommandExecuteState.begin // 如果遍历了所有状态都没找到, 返回起始状态
    }
    override fun executeTime(): Long = System.nanoTime() - _values[0]

    fun setState(newState: CommandExecuteState, value: Long)
    {
        _values[newState.index] = value
    }
    // Start 1000 and currentTime 1500 store 500.
    fun setTimeState(newState: CommandExecuteState, currentTime: Long) = setState(newState, currentTime - _values[0])
    fun setTimeState(newState: CommandExecuteState)                    = setState(newState, System.nanoTime() - _values[0])
    fun setEndState()                                                  = setTimeState(CommandExecuteState.end)
    // transactionVersion stays -1 until this is called.
    fun updateTransactionVersion(newTransactionVersion: Long)
    {
        transactionVersion = newTransactionVersion
    }

    // 关键对外方法: 获取迭代器(通过该方法可以获取所有状态的执行时间)
    override fun iterator(): Iterator<Pair<CommandExecuteState, Long>> = Itr()

    private inner class Itr: Iterator<Pair<CommandExecuteState, Long>>
    {
        private var index = 0
        // Shares the live array, so later setState calls are still seen; size is fixed at
        // creation.
        private val values = _values
        private val size = getCommandExecuteStateSize()
        override fun hasNext(): Boolean                    = index < size
        // Unset slots are yielded with -1.
        override fun next(): Pair<CommandExecuteState, Long> = Pair(getCommandExecuteState(index), values[index++])
    }
}
