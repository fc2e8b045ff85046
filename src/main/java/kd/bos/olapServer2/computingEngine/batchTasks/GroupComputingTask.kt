/*
 * Runs several computing tasks as one. Starting, execution and closing are forwarded to each child
 * in array order, and the lock time is the sum of the children's.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer

class GroupComputingTask(private val tasks: Array<ComputingTask>) : ComputingTask() {

    override fun onStarting() {
        tasks.forEach { it.onStarting() }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        tasks.forEach {
            it.executeJob(res, ctx)
        }
    }

    override fun closeCore() {
        tasks.forEach {
            it.close()
        }
    }

    override val lockTime: Long
        get() = tasks.sumOf { it.lockTime }
}
