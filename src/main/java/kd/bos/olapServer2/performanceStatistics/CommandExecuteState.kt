/*
 * Nine fixed execution states of a command form one enumeration-like set, each with a display
 * caption, a flag saying whether it marks a point in time, and an index. The companion object
 * holds every instance and lists them in allCommandExecuteStates. Each state's index equals its
 * position in that array, running from begin at 0 to end at 8.
 */
package kd.bos.olapServer2.performanceStatistics

/**
 * The class is open, so subclasses can add states, but only the nine companion instances appear in
 * allCommandExecuteStates.
 */
open class CommandExecuteState(val caption: String, val isTimeType: Boolean, val index: Int) {



    override fun toString(): String {
        return caption;
    }

    companion object {

        // 等待
        val begin: CommandExecuteState = CommandExecuteState("Begin", true, 0)
        // 等待锁
        val waitingQueryLock: CommandExecuteState = CommandExecuteState("Waiting for read lock", true, 1)
        // 计算中
        val enterQueryLock: CommandExecuteState = CommandExecuteState("Calculating", true, 2)

        /**
         * Like resultCount, this state has isTimeType set to false because it records a count
         * rather than a time point.
         */
        val selectCount: CommandExecuteState = CommandExecuteState("Select count", false, 3)
        // 已完成
        val exitQueryLock: CommandExecuteState = CommandExecuteState("Calculation completed, waiting for write lock", true, 4)

        // 写入锁
        val enterWriteLock: CommandExecuteState = CommandExecuteState("Writing...", true, 5)
        // 结果个数
        val resultCount: CommandExecuteState = CommandExecuteState("Write count", false, 6)

        // 写入完成并结束
        val exitWriteLock: CommandExecuteState = CommandExecuteState("Write completed and ending.", true, 7)
        // 结束
        val end: CommandExecuteState = CommandExecuteState("End", true, 8)



        /**
         * The array order follows the index values, so allCommandExecuteStates[state.index]
         * returns that same state for all nine entries.
         */
        val allCommandExecuteStates:Array<CommandExecuteState> = arrayOf(
                begin,
                waitingQueryLock,
                enterQueryLock,
                selectCount,
                exitQueryLock,
                enterWriteLock,
                resultCount,
                exitWriteLock,
                end)

    }





}
