/*
 * Copies a cube from a read adapter to a write adapter: switchMetadata streams every metadata
 * record, and switchData copies each partition's dimension keys and measure data. Each of those
 * partition copies runs as its own task on a fixed thread pool. Tasks run in a child OlapContext
 * of the caller, and their read loops stop once the continue token reports cancellation.
 * switchData blocks until all submitted tasks finish. close shuts the pool down.
 */
package kd.bos.olapServer2.storages.writers

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.dataAdapter.ICubeWriteAdapter
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

class CubeSwitcher : Closeable {

    /**
     * Futures of every subtask submitted so far, filled by subTask on the calling thread and
     * drained by waitTasks.
     */
    private val _tasks: MutableList<Future<*>> = mutableListOf<Future<*>>()
    /**
     * One worker thread per available processor, so partitions and measures are copied in parallel
     * up to that width.
     */
    private val _executor:ExecutorService = Executors.newFixedThreadPool(availableProcessors, DefaultThreadFactory("cubeSwitch"))
    private var _isClosed = false

    /**
     * Streams each (objectId, fieldId, value) record into the writer. The use blocks close the
     * writer, then the reader, even if a step throws.
     */
    fun switchMetadata(readAdapter:ICubeReadAdapter, writeAdapter:ICubeWriteAdapter,metadataUpdateBlock : () -> Unit) {
        readAdapter.metadataReader.use { readerAdapter ->
            writeAdapter.metadataWriter.use { writerAdapter ->
                while (readerAdapter.next()) {
                    writerAdapter.write(readerAdapter.objectId, readerAdapter.fieldId, readerAdapter.value)
                }
                writerAdapter.flush()
                // Runs only after flush and while the writer is still open, so the callback sees
                // all written metadata.
                metadataUpdateBlock.invoke()
            }
        }
    }

    fun switchData(readAdapter: ICubeReadAdapter, writeAdapter: ICubeWriteAdapter)
    {
            // The whole copy runs inside a cancellation scope, which subtasks consult through
            // CancellableToken.continueToken.
            CancellableToken.withCancellable({
                val partitionReadAdapters = readAdapter.partitionReadAdapters
                while (partitionReadAdapters.hasNext())
                {
                    val partitionReadAdapter = partitionReadAdapters.next()

                    // Created on the calling thread before any task for this partition is
                    // submitted, then shared by its dimension-key task and all its measure tasks.
                    val partitionWriteAdapter = writeAdapter.createPartitionWriteAdapter(partitionReadAdapter.partitionKey)
                    // Dimension keys of a partition are copied by one task, concurrently with that
                    // partition's measure tasks.
                    subTask {
                        partitionReadAdapter.createDimensionKeysReader().use { reader ->
                            partitionWriteAdapter.createDimensionKeysWriter().use { writer ->
                                val continueToken = CancellableToken.continueToken
                                //轮询读取器
                                while (reader.next() && continueToken.canContinue()) {
                                    writer.write(reader.current)
                                }
                                // Reached both at the reader's end and after cancellation, so rows
                                // copied so far are always flushed.
                                writer.flush()
                            }
                        }
                    }
                    val measureDataReaders = partitionReadAdapter.createMeasureDataReaders()
                    while(measureDataReaders.hasNext())
                    {
                        val measureDataReader = measureDataReaders.next()
                        // One task per measure reader; the task owns the reader and closes it
                        // through use.
                        subTask {
                            measureDataReader.use{reader ->
                                partitionWriteAdapter.createMeasureDataWriter(measureDataReader.name).use { writer ->
                                    val continueToken = CancellableToken.continueToken
                                    //轮询读取器
                                    while (reader.next() && continueToken.canContinue()) {
                                        writer.write(reader.current)
                                    }
                                    writer.flush()
                                }
                            }
                        }
                    }
                }
                // Blocks until every submitted task is done, still inside the cancellation scope.
                waitTasks()
            })
    }

    private fun subTask(task: () -> Unit)  {
        // Captured on the submitting thread so each pooled task runs in a child context of the
        // caller's context.
        val mainOlapContext = OlapContext.currentContext
        val future = _executor.submit {
            //出现异常时标记取消，由 waitTasks 统一检查
            OlapContext.newContext(mainOlapContext, { task()},{ ex -> OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex) })
        }
        _tasks.add(future)
    }

    //等待任务结束并检查是否有发生异常之类的东西
    private fun waitTasks()
    {
        // Future.get waits for each task in submission order and throws ExecutionException if a
        // task ended by throwing.
        _tasks.forEach ( Future<*>::get )
        CancellableToken.continueToken.canContinue()
    }

    override fun close() {
        // The flag makes repeated close calls do nothing.
        if(!_isClosed)
        {
            _executor.shutdown()
            // Waits at most 5 seconds for running tasks, then marks the switcher closed whether or
            // not they finished.
            _executor.awaitTermination(5, TimeUnit.SECONDS)
            _isClosed = true
        }
    }
}
