/*
 * Runs a fixed sequence of database and hardware benchmarks against a temporary data set and saves
 * the measured throughputs as JSON. run() drives the stages in a set order. Each stage first
 * passes its companion state to ctx.setTimeState, then stores a single-threaded figure and a
 * multi-threaded figure into the shared BenchmarkThroughput object. Every figure comes from the
 * private measureTaskThroughout and measureAverageThroughout extensions, which time
 * BenchmarkTask.init and execute and turn statistic counts into items per second. Multi-threaded
 * figures run one thread per available processor through commandMultiThread, and close() closes
 * the data provider and deletes the temporary directory.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * onlyUnitTest shrinks every data volume and run count and skips the free-space check. rootPath
 * only locates the result file, while databasePath decides where the disk check and the temporary
 * benchmark directory go.
 */
class BenchmarkTaskBuilder(val rootPath: String, databasePath: String, private val onlyUnitTest: Boolean) : Closeable {

    companion object {
        /**
         * The numbers 1 to 18 follow the order in which run() sets these states; endTask is set
         * only by close().
         */
        val writeCube = CommandExecuteState("writeCube", true, 1)
        val updateCube = CommandExecuteState("updateCube", true, 2)
        val signThreadSelect = CommandExecuteState("signThreadSelect", true, 3)
        val multiThreadSelect = CommandExecuteState("multiThreadSelect", true, 4)
        val singleThreadAggComputing = CommandExecuteState("singleThreadAggComputing", true, 5)
        val multiThreadAggComputing = CommandExecuteState("multiThreadAggComputing", true, 6)
        val singleThreadFelComputing = CommandExecuteState("singleThreadFelComputing", true, 7)
        val multiThreadFelComputing = CommandExecuteState("multiThreadFelComputing", true, 8)
        val singleThreadCPU = CommandExecuteState("singleThreadCPU", true, 9)
        val multiThreadCPU = CommandExecuteState("multiThreadCPU", true, 10)
        val singleThreadRandomMemory = CommandExecuteState("singleThreadRandomMemory", true, 11)
        val multiThreadRandomMemory = CommandExecuteState("multiThreadRandomMemory", true, 12)
        val singleThreadOrderMemory = CommandExecuteState("singleThreadOrderMemory", true, 13)
        val multiThreadOrderMemory = CommandExecuteState("multiThreadOrderMemory", true, 14)
        val singleThreadIO = CommandExecuteState("singleThreadIO", true, 15)
        val multiThreadIO = CommandExecuteState("multiThreadIO", true, 16)
        val writeResult = CommandExecuteState("writeResult", true, 17)
        val endTask = CommandExecuteState("end", true, 18)
        /**
         * Lists CommandExecuteState.begin and then every stage state in ascending number order,
         * matching the sequence run() walks through.
         */
        val allBenchmarkStates: Array<CommandExecuteState> = arrayOf(
            CommandExecuteState.begin,
            writeCube,
            updateCube,
            signThreadSelect,
            multiThreadSelect,
            singleThreadAggComputing,
            multiThreadAggComputing,
            singleThreadFelComputing,
            multiThreadFelComputing,
            singleThreadCPU,
            multiThreadCPU,
            singleThreadRandomMemory,
            multiThreadRandomMemory,
            singleThreadOrderMemory,
            multiThreadOrderMemory,
            singleThreadIO,
            multiThreadIO,
            writeResult,
            endTask
        )

    }

    /**
     * Unit test mode gives 500 * 1000 = 500,000 written rows against 60,000 * 1000 = 60,000,000
     * otherwise; updates are 100,000 against 30,000,000.
     */
    private val dataCount = if (onlyUnitTest) 50_0 * 100_0L else 60000 * 100_0L
    private val updateCount = if (onlyUnitTest) 10_0 * 100_0L else 30000 * 100_0L

    /**
     * The small count is 36 or 360,000 and the big count is 360 or 36,000,000; both are Int and
     * are widened to Long where a statistic count is needed.
     */
    private val smallDataCount = if (onlyUnitTest) 36 else 360 * 100_0
    private val bigDataCount = if (onlyUnitTest) 36 * 10 else 36 * 100_0 * 100_0
    /**
     * 32 GiB, which is 34,359,738,368 bytes, must be free under databasePath before a full run may
     * start.
     */
    private val needSpaceSize = 32L * 1024L * 1024L * 1024L
    private val dataProvider: BenchmarkDataProvider
    private val benchmarkRootPath: String

    private val benchmarkThroughput: BenchmarkThroughput
    internal val ctx: BenchmarkContext

    init {
        if (!onlyUnitTest) {
            val rootFile = Paths.get(databasePath).toFile()
            val freeSpace = rootFile.freeSpace

            // Both sizes are shown in whole GiB through integer division, so 20.7 GiB free appears
            // as "20GB".
            if (freeSpace < needSpaceSize) {
                throw Res.getRuntimeException(
                    Res.NotEnoughDiskSpace,
                    "${freeSpace / 1024L / 1024L / 1024L}GB",
                    "${needSpaceSize / 1024L / 1024L / 1024L}GB"
                )
            }
        }
        // All benchmark data lives under this temporary path, which close() deletes as a whole.
        benchmarkRootPath = FileTools.getTempPath(databasePath)
        dataProvider = BenchmarkDataProvider(benchmarkRootPath)
        ctx = BenchmarkContext(dataProvider)
        benchmarkThroughput = ctx.benchmarkThroughput
    }

    /**
     * When a session is given, its context is replaced by ctx before any stage runs.
     */
    fun run(session: OlapSession?) {
        session?.context = ctx
        writeBenchmarkTask()
        updateBenchmarkTask()
        queryBenchmarkTask()
        aggComputingBenchmarkRunTask()
        felComputingBenchmarkRunTask()
        // The provider is closed right after the last stage that reads its command infos; the CPU,
        // memory and IO stages below never use dataProvider.
        dataProvider.close()
        cpuRunBenchmarkTask()
        memoryRunBenchmarkTask()
        ioRunBenchmarkTask()
        saveResult()
    }

    private fun saveResult() {
        ctx.setTimeState(writeResult)
        val dirPath = Paths.get(rootPath, "olaplogs", "profile").toString()
        FileTools.autoMakeDir(dirPath)
        val str = JsonHelper.mapper.writeValueAsString(benchmarkThroughput)
        FileTools.writeToFile(str, Paths.get(dirPath, "benchmark.profile").toString())
    }

    private fun writeBenchmarkTask() {
        ctx.setTimeState(writeCube)
        val task = CubeBenchmarkTask(Res.CubeBenchmarkTaskName, ctx, dataCount = dataCount)
        // This is one timed pass without the six-sample trimming, so write and update figures come
        // from a single measurement each.
        this.benchmarkThroughput.writeTime = task.measureTaskThroughout(1)
    }

    private fun updateBenchmarkTask() {
        ctx.setTimeState(updateCube)
        val task = UpdateBenchmarkTask(Res.CubeBenchmarkTaskName, ctx, updateCount = updateCount)
        this.benchmarkThroughput.updateTime = task.measureTaskThroughout(1)
    }

    private fun queryBenchmarkTask() {
        val selectCommandInfos = dataProvider.selectCommandInfos
        val taskCount = selectCommandInfos.size
        // Every select command is averaged over runCount executions per sample.
        val runCount = if (onlyUnitTest) 10 else 200
        ctx.setTimeState(signThreadSelect)
        this.benchmarkThroughput.queryThroughput = measureAverageThroughout(
            taskCount, runCount, BenchmarkTaskBuilderQueryBenchmarkTaskClosure(selectCommandInfos, this)
        )
        ctx.setTimeState(multiThreadSelect)
        // Each processor thread computes the same per-command average independently, and the
        // per-thread results are combined in commandMultiThread.
        this.benchmarkThroughput.multiQueryThroughput = commandMultiThread {
            measureAverageThroughout(
                taskCount, runCount, BenchmarkTaskBuilderQueryBenchmarkTaskClosure2x1(selectCommandInfos, this)
            )
        }
    }

    /**
     * Returns the mean of per-task trimmed averages. taskCount must be positive because the
     * integer division throws ArithmeticException on zero.
     */
    private fun measureAverageThroughout(taskCount: Int, runCount: Int, createTask: (Int) -> BenchmarkTask): Long {
        var throughput = 0L
        (0 until taskCount).forEach {
            throughput += createTask(it).measureAverageThroughout(runCount)
        }
        return throughput / taskCount
    }

    /**
     * createTask builds a per-thread object from the thread index, and body measures it.
     */
    private fun <T> commandMultiThread(createTask: (Int) -> T, body: (T) -> Long): Long {
        val threadArray = ArrayList<Thread>()
        val multiThroughout = AtomicLong()
        val exception = AtomicReference<Throwable?>()
        for (localIndex in 0 until availableProcessors) {
            // The calling thread's OlapContext is captured here and handed to each closure, so the
            // worker threads can use the caller's context.
            val ctx = OlapContext.currentContext
            val t = thread(
                start = false,
                block = BenchmarkTaskBuilderCommandMultiThreadTClosure(
                    ctx, createTask, localIndex, body, multiThroughout, this, exception
                )
            )
            threadArray.add(t)
        }
        // All threads are created first and then started together, so they run concurrently; join
        // blocks until every one has finished.
        threadArray.forEach { it.start() }
        threadArray.forEach { it.join() }
        // A failure recorded by any worker is rethrown on the calling thread, but only after all
        // threads have ended.
        val error = exception.get()
        if (error != null) {
            throw error
        }
        // The result is whatever the closures accumulated in multiThroughout.
        return multiThroughout.get()

    }

    /**
     * This overload is for bodies that need no per-thread object: a shared closure object acts as
     * the factory and body is wrapped in a second closure.
     */
    private fun commandMultiThread(body: () -> Long): Long {

        return commandMultiThread(
            BenchmarkTaskBuilderCommandMultiThreadClosure3,
            BenchmarkTaskBuilderCommandMultiThreadClosure4(body)
        )
    }

    private fun aggComputingBenchmarkRunTask() {
        val computingCommandInfos = dataProvider.computingCommandInfos
        val runCount = if (onlyUnitTest) 10 else 200
        ctx.setTimeState(singleThreadAggComputing)
        // Only the first command info is timed single-threaded, so an empty list fails here with
        // an index error.
        this.benchmarkThroughput.aggComputingThroughput = ComputingBenchmarkTask(
            Res.ComputingBenchmarkTaskName,
            computingCommandInfos[0],
            ctx
        ).measureAverageThroughout(runCount)
        ctx.setTimeState(multiThreadAggComputing)
        this.benchmarkThroughput.multiAggComputingThroughput =
            commandMultiThread(BenchmarkTaskBuilderAggComputingBenchmarkRunTaskClosure(computingCommandInfos, this), {
                it.measureAverageThroughout(runCount)
            })

    }

    private fun felComputingBenchmarkRunTask() {
        val computingCommandInfos = dataProvider.computingFelCommandInfos
        val runCount = if (onlyUnitTest) 10 else 200
        ctx.setTimeState(singleThreadFelComputing)
        this.benchmarkThroughput.felComputingThroughput =
            ComputingBenchmarkTask(
                Res.ComputingBenchmarkTaskName,
                computingCommandInfos[0],
                ctx
            ).measureAverageThroughout(runCount)
        ctx.setTimeState(multiThreadFelComputing)
        this.benchmarkThroughput.multiFelComputingThroughput =
            commandMultiThread(BenchmarkTaskBuilderFelComputingBenchmarkRunTaskClosure(computingCommandInfos, this), {
                it.measureAverageThroughout(runCount)
            })
    }

    private fun cpuRunBenchmarkTask() {
        var throughput: Long
        // smallDataCount is used both as the data total and as the statistic count, with
        // compression enabled.
        val task = RunLengthBenchmarkTask(Res.MultiCPUBenchmarkTaskName, ctx, smallDataCount, true, smallDataCount.toLong())
        val taskList = ArrayList<RunLengthBenchmarkTask>()
        taskList.add(task)
        ctx.setTimeState(singleThreadCPU)
        throughput = task.measureAverageThroughout(1)
        this.benchmarkThroughput.cpuThroughput = throughput
        ctx.setTimeState(multiThreadCPU)
        // taskList is handed to the thread factory, and every task it contains is closed after
        // both CPU figures are taken.
        throughput = multiThread(task, 1, taskList)
        this.benchmarkThroughput.multiCPUThroughput = throughput
        taskList.forEach { it.close() }
    }

    private fun computingThroughput(time: Long, dataCount: Long): Long {
        // Converts a count over nanoseconds into items per second; for example, 2,000,000 items in
        // 500,000,000 ns gives 4,000,000. The product must stay below Long.MAX_VALUE, so the count
        // must be under about 9.2 billion.
        return dataCount * 1000_000_000L / time
    }

    private fun ioRunBenchmarkTask() {
        // use closes the IO task even when a measurement throws; the task starts from a fresh
        // AtomicInteger.
        return IOBenchmarkTask(Res.MultiIOBenchmarkTaskName, AtomicInteger(), this.ctx).use { task ->
            ctx.setTimeState(singleThreadIO)
            var throughput =
                task.measureAverageThroughout(1)
            this.benchmarkThroughput.ioOrderThroughput = throughput
            ctx.setTimeState(multiThreadIO)
            throughput = commandMultiThread(BenchmarkTaskBuilderIoRunBenchmarkTaskClosure1x1(task), {
                it.measureAverageThroughout(1)
            })
            this.benchmarkThroughput.multiIoOrderThroughput = throughput
        }
    }

    private fun memoryRunBenchmarkTask() {
        var throughput: Long
        val task = RunLengthBenchmarkTask(
            Res.MultiMemoryBenchmarkTaskNmae,
            ctx,
            dataTotal = bigDataCount,
            isCompress = false,
            statisticCount = bigDataCount.toLong(),
            isRandom = true
        )
        val taskList = ArrayList<RunLengthBenchmarkTask>()
        taskList.add(task)
        try {
            ctx.setTimeState(singleThreadRandomMemory)
            throughput = task.measureAverageThroughout(1)
            this.benchmarkThroughput.memoryRandomThroughput = throughput
            ctx.setTimeState(multiThreadRandomMemory)
            throughput = multiThread(task, 1, taskList)
            this.benchmarkThroughput.multiMemoryRandomThroughput = throughput
            ctx.setTimeState(singleThreadOrderMemory)
            // The ordered-access variant is cloned from the random task and added to taskList so
            // the finally block closes it too.
            val orderTask = task.clone(false)
            taskList.add(orderTask)
            throughput = orderTask.measureAverageThroughout(1)
            this.benchmarkThroughput.memoryOrderThroughput = throughput
            ctx.setTimeState(multiThreadOrderMemory)
            // The original random task is passed with isRandom false so the thread factory builds
            // ordered-access tasks from it.
            throughput = multiThread(task, 1, taskList, false)
            this.benchmarkThroughput.multiMemoryOrderThroughput = throughput
        } finally {
            // Every task created for the memory stages is closed even if a measurement fails.
            taskList.forEach { it.close() }
        }
    }

    private fun multiThread(
        task: RunLengthBenchmarkTask, runCount: Int,
        taskList: MutableList<RunLengthBenchmarkTask>, isRandom: Boolean = true
    ): Long {
        return commandMultiThread(BenchmarkTaskBuilderMultiThreadClosure(task, isRandom, taskList), {
            it.measureAverageThroughout(runCount)
        })
    }

    private fun BenchmarkTask.measureAverageThroughout(runCount: Int): Long {
        // Takes six samples; for instance 10, 20, 30, 40, 50 and 60 total 210, and removing 60 and
        // 10 leaves 140 / 4 = 35.
        val ls = LongArray(6) {
            this.measureTaskThroughout(runCount)
        }
        var maxValue = ls[0]
        var minValue = ls[0]
        var totalValue = ls[0]
        for (index in 1 until ls.size) {
            val value = ls[index]
            totalValue += value
            if (value > maxValue) {
                maxValue = value
            } else if (value < minValue) {
                minValue = value
            }
        }
        // average without the highest and the lowest sample
        return (totalValue - maxValue - minValue) / (ls.size - 2)
    }

    private fun BenchmarkTask.measureTaskThroughout(runCount: Int): Long {
        var time = 0L
        var statisticCount = 0L
        // If the token already forbids continuing, no init or execution happens, time stays zero
        // and the sample is 0.
        val continueToken = CancellableToken.continueToken
        if (continueToken.canContinue()) {
            this.init()
            val start = System.nanoTime()
            repeat(runCount) {
                if (continueToken.canContinue()) {
                    this.execute()
                }
                // The statistic count is added even when execute was skipped after cancellation,
                // so a cancelled run still counts every planned repetition.
                statisticCount += this.getStatisticCount()
            }
            time = System.nanoTime() - start
        }
        // A zero duration returns 0 instead of dividing by zero in computingThroughput.
        if (time == 0L) {
            return 0L
        }
        return computingThroughput(time, statisticCount)
    }

    override fun close() {
        this.dataProvider.close()
        // The whole temporary directory is removed before the end state is set, so it happens on
        // every close, whether or not run() finished.
        FileTools.deleteDir(fileSafeConstructor(benchmarkRootPath))
        ctx.setTimeState(endTask)
    }
}
