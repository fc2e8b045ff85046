/*
 * Runs redo-log replay on a dedicated thread, fanning cube-level records out to one coroutine per
 * cube on a bounded thread pool. Each cube gets a bounded Channel that the dispatcher fills and a
 * RedoReplayer drains. After every batch of read records, and before each olap-level record, all
 * channels are closed and their jobs joined, so every dispatched record is applied before the next
 * step. start must be called before records flow, and close stops the loop after the current batch
 * and joins the thread.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.min

import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 事务日志重做协调器。
 * 后台线程按页读取redo日志（读到 slaveContext.nextWritePage 为止），cube级的记录按cubeId分派给各自的 RedoReplayer 并行重做；
 * olap级的记录（建cube、删cube、cube恢复）先等待所有cube的重做完成，再在本线程中重做。
 * 重做某个cube出错时禁用该cube（之后跳过它的记录）并标记 isError；olap级的记录重做出错时停止重做。
 */
internal class ReplayCoordinator(
    private val olapWorkspace: OlapWorkspace,
    private val slaveContext: SlaveLSNContext,
    private val logPath: String,
    private val delayTimeStat: TimeStatQueue? = null,
    private val logger: OlapLogger,
    private val isIncremntal: Boolean = false
) : Closeable {

    /**
     * Volatile because close writes it on the caller's thread while run reads it on the replay
     * thread.
     */
    @Volatile
    private var isRunning = false

    /**
     * 重做过程中是否发生过错误
     */
    @Volatile
    var isError = false
        private set

    /**
     * Cubes whose records are skipped; a cube is disabled after its replay fails and enabled again
     * after a successful olap-level record for it.
     */
    private val disableCubes = DisableCubeManager()
    /**
     * Live per-cube replayers, touched only on the replay thread; waitReplayers empties the map,
     * so a new batch creates fresh channels.
     */
    private val replayers = HashMap<Int, CubeReplayer>()
    private var thread: Thread? = null
    private var executor: ExecutorService? = null
    private var scope: CoroutineScope? = null

    /**
     * 下一个需要记录重做完成时间的页
     */
    private var nextStatPage = slaveContext.nextReadPage

    /**
     * Pairs a cube's record channel with the coroutine that drains it.
     */
    private class CubeReplayer(val channel: Channel<IRedoRecord>, val job: Job)

    fun start() {
        val reader = RedoRecordReader(logPath, slaveContext, isIncremntal)
        /**
         * Pool size is the processor count capped at 8, for example 8 threads on a 16-core host
         * and 4 on a 4-core host.
         */
        val executor = Executors.newFixedThreadPool(min(availableProcessors, maxReplayThreads), DefaultThreadFactory("RedoReplayThread-"))
        this.executor = executor
        /**
         * The SupervisorJob keeps one failed child from cancelling the others; each cube's job
         * also catches its own errors.
         */
        this.scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())
        /**
         * Set before the thread starts so that the first check in run sees true.
         */
        isRunning = true
        thread = thread(name = "ReplayCoordinator") { run(reader) }
    }

    private fun run(reader: RedoRecordReader) {
        try {
            reader.use {
                while (isRunning) {
                    var hasRecord = false
                    // 读完已接收的页之后才检查是否停止，保证已读取的页都被重做
                    while (reader.next()) {
                        hasRecord = true
                        if (!replay(reader.current)) {
                            // An olap-level failure ends the thread for good; the finally block
                            // still waits for the cube jobs already started.
                            return
                        }
                    }
                    if (hasRecord) {
                        // Joining here means the page-end statistics below only count pages whose
                        // records are fully applied.
                        waitReplayers()
                        statReplayedPages()
                    } else {
                        // When nothing new has been read, the thread sleeps 10 ms before polling
                        // again.
                        Thread.sleep(idleSleepMs)
                    }
                }
            }
        } catch (ex: Throwable) {
            isError = true
            logger.error(ex) { "重做事务日志出错，已停止重做，nextReadPage=${slaveContext.nextReadPage}" }
        } finally {
            // Ensures every record already dispatched is replayed before the thread exits, whether
            // it ended normally, by early return or by an exception.
            waitReplayers()
        }
    }

    /**
     * 重做一条记录，olap级记录重做失败时返回false
     */
    private fun replay(recordWithPage: RedoRecordWithPage): Boolean {
        val record = recordWithPage.record
        if (!record.isOlapLevel) {
            dispatch(record)
            return true
        }

        // Olap-level records such as creating or dropping a cube must see every earlier cube
        // record already applied, so all replayers are drained first.
        waitReplayers()
        try {
            when (record) {
                is IDDLRecord -> record.replayDDL(olapWorkspace)
                is ICubeRecoverRecord -> record.recoveryCube(olapWorkspace, RecoveryFiles.getOrCreatePath(logPath), recordWithPage.startPage.pageLSN)
                else -> throw Res.getNotSupportedException("impossible Redo Type ${record.redoType} for olap")
            }
            // Success re-enables the record's cube, so records of a cube restored by this record
            // are dispatched again.
            disableCubes.enableCube(record.cubeId)
            return true
        } catch (ex: Throwable) {
            isError = true
            disableCubes.disableCube(0)
            logger.error(ex) { "重做olap级事务日志出错，已停止重做：$record" }
            return false
        }
    }

    private fun dispatch(record: IRedoRecord) {
        val cubeId = record.cubeId
        if (disableCubes.isDisable(cubeId)) {
            return
        }
        // The replayer is created lazily on the first record for a cube in the current batch.
        val replayer = replayers.getOrPut(cubeId) { createReplayer(cubeId) }
        // 通道已关闭说明该cube重做出错已被禁用，丢弃该记录
        replayer.channel.trySendBlocking(record)
    }

    /**
     * Requires start to have run, because scope is set there.
     */
    private fun createReplayer(cubeId: Int): CubeReplayer {
        val channel = Channel<IRedoRecord>(channelCapacity)
        val job = scope!!.launch {
            try {
                RedoReplayer(cubeId, olapWorkspace, channel).executeJob()
            } catch (ex: Throwable) {
                isError = true
                // Disabling the cube makes dispatch skip its later records, and cancelling the
                // channel fails the sends already pending instead of leaving them blocked.
                disableCubes.disableCube(cubeId)
                channel.cancel()
                logger.error(ex) { "cube($cubeId) 重做事务日志出错，已停止该cube的重做" }
            }
        }
        return CubeReplayer(channel, job)
    }

    /**
     * 关闭各cube的记录通道，等待已分派的记录全部重做完成
     */
    private fun waitReplayers() {
        if (replayers.isEmpty()) {
            return
        }
        for (replayer in replayers.values) {
            // Closing lets each consumer drain the records still buffered and then finish, which
            // is what lets the joinAll below return.
            replayer.channel.close()
        }
        runBlocking {
            // Blocks the replay thread until every cube job has ended, whether it succeeded or
            // failed.
            replayers.values.map { it.job }.joinAll()
        }
        replayers.clear()
    }

    private fun statReplayedPages() {
        if (delayTimeStat == null) {
            return
        }
        val end = slaveContext.nextReadPage
        var page = nextStatPage
        // Walks page by page with LSNUtil.nextPageLSN, marking the end of each page from
        // nextStatPage up to, but not including, nextReadPage.
        while (page < end) {
            delayTimeStat.setEnd(page)
            page = LSNUtil.nextPageLSN(page)
        }
        nextStatPage = end
    }

    override fun close() {
        // The loop sees false only after finishing the records it is reading, so the join below
        // waits for that batch and its cube jobs.
        isRunning = false
        thread?.join()
        thread = null
        // The pool is shut down only after the replay thread has joined its jobs, so no replay
        // work is still queued on it.
        executor?.shutdown()
        executor = null
    }

    companion object {
        private const val maxReplayThreads = 8
        private const val channelCapacity = 1024
        private const val idleSleepMs = 10L
    }
}
