/*
 * SeqLogger appends id-numbered commands to a rolling series of log files under rootPath and packs
 * batches of finished files into 7z archives on a background pool. Each write passes through a
 * FaultToleranceCustomer whose callback checks the active file's capacity, splits it through
 * dealZipThing when full, then writes to _logWriter. The shared `reader` holds the ordered entry
 * array; every swap of that array happens under the write side of _lock, while read() keeps the
 * read side until the returned reader is closed. Each zip task holds the read side of _zipLock, so
 * close() can wait for running tasks by taking its write side.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CancellableToken.toLazyToken
import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

class SeqLogger(
    private val rootPath: String,
    private val filePrefix: String,
    fileSuffix: String,
    private val zipSuffix: String,
    /**
     * 每个日志文件最多记录的日志条数，写满后切分出新的日志文件。
     * */
    private val fileMaxNumber: Long,
    /**
     * 一次压缩的文件数量，候选文件没有达到这个数量时，不会压缩这些文件。
     * */
    private val zipFilesCount: Int,
    faultToleranceSize: Int,
    /**
     * 由于文件压缩是一件比较耗时间的任务，为了提高zip的效率，因此，把zip这件事情放到后台线程来做。
     * 这样不会影响到redo日志的记录。
     * */
    private val threadPool: ExecutorService = defaultZipThreadPool
) : Closeable {

    companion object {
        /**
         * Core and maximum size are both max(4, processors / 8): 64 processors give 8 threads, 16
         * give 4. The queue is unbounded, so extra zip jobs wait, and idle threads exit after 1000
         * ms. Every SeqLogger built without its own pool shares this one.
         */
        private val defaultZipThreadPool = maxOf(4, availableProcessors / 8).let { coreSize ->
            ThreadPoolExecutor(coreSize,
                coreSize,
                1000L,
                TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(),
                DefaultThreadFactory("SeqLogZipThread-"))
        }.also { it.allowCoreThreadTimeOut(true) }

        /**
         * The command is encoded first and then goes through write(), so it passes the same
         * fault-tolerance buffer as any other write.
         */
        fun SeqLogger.writeString(id: Long, commandStr: String) =
            write(id, LogMessage.commandToByteBuffer(null, id, commandStr))
    }

    private val setting = SeqLogSetting(rootPath, filePrefix)
    internal val reader = SeqLogDirectoryEntry(setting, fileSuffix, zipSuffix)
    /**
     * Finished files not yet submitted for zipping. Only the constructor and dealZipThing touch
     * it, so it is unsynchronized.
     */
    private val _candidateFileList = ArrayList<SeqLogFileEntry>()
    private val _cancelToken = CancellableToken.createCancellable()
    /**
     * Read side is held by each running zip task; the write side is taken only to wait for those
     * tasks.
     */
    private val _zipLock = ReentrantReadWriteLock()

    // 在读之余，和写换文件的时候，需要对当前的 reader 操作（即修改_reader对象），因此需要加锁
    // 又由于读的时候，所做的工作不是很耗资源，因此，可以同步读。
    // 读写锁不能升级。所以加锁环节，需要尽量较少。
    // 只有在切换文件，和压缩文件的时候，会修改_reader对象的对象状态
    private val _lock = ReentrantReadWriteLock()
    private val _logWriter: SeqLogFileWriterEntry
    private val _cacheWriter: FaultToleranceCustomer<Any>

    init {
        // getOrCreateWriter may replace the last slot of this array in place, which is why the
        // loop below stops before the last index.
        val entries = reader.getEntries()
        // 让最后一个文件变成可写的文件，即不要修改结束位置。并且这两个文件格式是一样的。容错读的时候也是一样的。
        //1.找到最后一个日志文件，没有则创建，有则在原来的基础上增加日志，并且，读的状态也要跟着这个变
        _logWriter = getOrCreateWriter(entries, fileSuffix)

        //之所以不用filter，是因为使用了后者，这里就无法在后面将实体替换为 SeqLogFileWriterEntry. 如果用了
        //filter，这里的实体将只会读不会写，压缩、拷贝都会丢失掉最后一个文件
        //2.找到其他所有已经完成的，为空候选列表
        for (i in 0 until entries.size - 1) {
            (entries[i] as? SeqLogFileEntry)?.let {
                // Archive entries fail the cast and are skipped; only plain finished log files
                // become candidates.
                _candidateFileList.add(it)

                //3.如果之前的zip文件没有处理完成，再次处理
                if (_candidateFileList.size >= zipFilesCount) {
                    // With zipFilesCount 3 and five finished files, files 1 to 3 are submitted as
                    // one archive named from the first start to the last end, and files 4 and 5
                    // stay as candidates.
                    zipFile(_candidateFileList.toTypedArray(),
                        SeqLogSetting.getFileName(filePrefix,
                            _candidateFileList[0].start,
                            _candidateFileList.last().end,
                            zipSuffix
                        ),
                        setting)
                    _candidateFileList.clear()
                }
            }
        }

        // The buffer starts expecting id end + 1; the lambda is the sink it feeds with each id and
        // its data.
        _cacheWriter = FaultToleranceCustomer<Any>(faultToleranceSize, _logWriter.end + 1) { id, cmdData ->
            //写入前检查当前文件是否已写满，写满则先切分文件并处理压缩
            if (_logWriter.needSplit) {
                dealZipThing()
            }

            _logWriter.write(id, cmdData)
        }
    }

    // 结束序号落在文件容量的最后一个位置时，需要切分文件
    private val SeqLogEntry.needSplit: Boolean
        get() = end % fileMaxNumber == fileMaxNumber - 1

    /**
     * Reuses the last file as the writer while it has room; otherwise creates a new empty file
     * that continues the id sequence.
     */
    private fun getOrCreateWriter(entries: Array<SeqLogEntry>, fileSuffix: String): SeqLogFileWriterEntry {
        var curWriter: SeqLogFileWriterEntry? = null
        var lastEntry: SeqLogEntry? = null
        if (entries.isNotEmpty()) {
            //只有最后一个日志文件是可写的，其他的都是需要zip的，因此，这里可以只检查最后一个元素
            lastEntry = entries.last()
            // Example with fileMaxNumber 1000: start 1 and end 500 give 499, below 999, so the
            // file is reopened. An empty file (end = start - 1) gives -1 and is also reopened.
            if (lastEntry is SeqLogFileEntry
                //如果没有超过，则可以继续写
                && (lastEntry.end - lastEntry.start) % fileMaxNumber < fileMaxNumber - 1
            ) {
                curWriter = SeqLogFileWriterEntry(rootPath,
                    lastEntry.start,
                    lastEntry.end,
                    filePrefix,
                    fileSuffix,
                    lastEntry.path)
                //这里的写入操作，主要是为了保持只读集合中，继续有“写”操作。
                entries[entries.lastIndex] = curWriter
                // The array was changed in place, so it is pushed back to make the reader see the
                // writer in the last slot.
                reader.resetEntries(entries)
            }
        }

        if (curWriter == null) {
            // With no entries at all the new writer starts at id 1 with end 0, meaning empty.
            val end = lastEntry?.end ?: 0L
            //如果都没有写的必要了，则创建新文件
            curWriter = SeqLogFileWriterEntry(rootPath, end + 1, end, filePrefix, fileSuffix)
            val newEntries = entries + curWriter
            reader.resetEntries(newEntries)
        }
        return curWriter
    }

    /**
     * The read lock is taken before reader.read so the entry array cannot be swapped while the
     * reader is being built. On success its ownership passes to SeqLogReader; close() must run on
     * the calling thread, because ReentrantReadWriteLock counts read holds per thread.
     */
    fun read(version: Long): ISeqLogReader {
        val readLock = _lock.readLock()
        readLock.lock()
        try {
            //读锁在返回的 SeqLogReader 关闭时释放
            val realReader = reader.read(version)
            return SeqLogReader(realReader, readLock)
        } catch (ex: Exception) {
            readLock.unlock()
            throw ex
        }
    }

    private class SeqLogReader(private val realReader: ISeqLogReader, private val lock: Lock) : ISeqLogReader {
        override fun hasNext() = realReader.hasNext()

        override fun next(): String = realReader.next()

        override fun close() {
            realReader.close()
            lock.unlock()
        }
    }

    /**
     * Ids may arrive out of order; FaultToleranceCustomer decides when each one reaches the file
     * writer.
     */
    fun write(id: Long, commandData: Any) {
        this._cacheWriter.deal(id, commandData)
    }

    private fun dealZipThing() {
        // An empty writer has nothing to split.
        if (_logWriter.end < _logWriter.start) {
            return
        }
        //1.终结当前的日志文件，输出一个新的日志文件名
        val completedFile = _logWriter.splitFile()
        //2.记录日志文件名，并判断有没有到达处理条件，让其他线程处理
        _candidateFileList.add(completedFile)
        // 替换内容。

        // - 先锁住写锁
        // - 先把读锁释放干净。
        //    由于执行这个方法的业务消息，是工作TAP中，所以，跟读操作再一个线程里面，因此，你有没有读锁，对写都是没有活锁和死锁问题的。
        // - 重新构造数组结构
        // - 释放写锁之前，把之前的读锁降低回去。
        val lock = _lock
        val readLock = lock.readLock()

        //如果_writeLock是被其他线程加锁了，并不会影响到这里的readLock，因此，readLock有可能是没有被释放的，可能上面有其他
        //线程正在读。
        //并且，这里不会接着去加writeLock，这样会死锁。
        val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0

        // 这里清除读锁，防止死锁。
        for (i in 0 until readLockCount)
            readLock.unlock()
        val writeLock = lock.writeLock()

        writeLock.lock()
        try {
            //在这两个步骤里面，第一个步骤，是防止本线程读的时候一直读一个缓存下来的 reader ，防止 reader 被修改
            //第二个步骤不一定所有的方法都会用到
            // 这里先克隆出来，如果失败也不会有任何问题。克隆都失败了，底层结构都动不了就挂了。
            // 其实不克隆，直接在原内存做好，然后再copy回去也一样。
            val oldEntries = reader.getEntries()
            // [a, w] becomes [a, w, w], and the next line turns it into [a, c, w]: the finished
            // file c keeps its slot and the writer, now on the new file, moves to the end.
            val newEntries = oldEntries + _logWriter
            //由于最后一个一定是可写的文件，因此只需要把原最后一个文档修改成可读，然后新增一个可写文件即可
            newEntries[newEntries.size - 2] = completedFile
            reader.resetEntries(newEntries)
        } finally {
            for (i in 0 until readLockCount)
                // Read holds are taken back before the write lock is released, which is the
                // downgrade ReentrantReadWriteLock allows.
                readLock.lock()
            writeLock.unlock()
        }

        if (_candidateFileList.size >= zipFilesCount) {
            zipFile(_candidateFileList.toTypedArray(),
                SeqLogSetting.getFileName(filePrefix,
                    _candidateFileList[0].start,
                    _candidateFileList.last().end,
                    zipSuffix
                ),
                setting)
            //同一个线程派发，不需要进行同步
            _candidateFileList.clear()
        }
    }

    /**
     * Cancellation is checked before submitting, when the task starts and after taking the zip
     * lock, so jobs still queued after close() do nothing.
     */
    private fun zipFile(source: Array<SeqLogFileEntry>, target: String, setting: SeqLogSetting) {
        //压缩文件本身是一个耗时间的操作，因此提交到线程池中
        //由于不会再改回来，因此，这里进行判断是安全的。
        if (_cancelToken.isCancel()) {
            return
        }
        threadPool.submit {
            //由于不会再改回来，因此，这里进行判断是安全的。
            if (_cancelToken.isCancel()) {
                return@submit
            }
            val readLock = _zipLock.readLock()
            try {
                readLock.lock()
                if (_cancelToken.isCancel()) {
                    return@submit
                }
                val addEntry = SeqLog7zEntry.create7zFile(source, target, setting, _cancelToken.toLazyToken())

                val lock = _lock
                val readLock = lock.readLock()

                // The same release-and-restore of read holds as in dealZipThing; pool threads
                // usually hold none.
                val readLockCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0

                // 这里清除读锁，防止死锁。
                for (i in 0 until readLockCount)
                    readLock.unlock()
                val writeLock = lock.writeLock()

                writeLock.lock()
                try {
                    //移除之前的，把当前的新产生的压缩包加入
                    val oldEntries = reader.getEntries()
                    val newEntries = ArrayList<SeqLogEntry>()
                    newEntries.addAll(oldEntries)
                    //移除之前的，把当前的新产生的压缩包加入
                    newEntries.removeAll(source)
                    newEntries.add(addEntry)
                    //排序前是只读的，因此这里重新 toArray
                    newEntries.sortBy { it.start }

                    reader.resetEntries(newEntries.toTypedArray())
                    //删除成功后，reader 会有一个副本克隆， 因此，所以操作都是线程安全的
                    //删除压缩前的文件
                    //为避免文件名里面有问号导致文件加载默认去读 URI 而不是去读 file，用 fileSafeConstructor 创建 File
                    source.forEach {
                        // If a delete fails, the entry array already points at the archive; the
                        // exception is reported by the outer catch.
                        if (!fileSafeConstructor(it.path).delete()) {
                            throw IllegalArgumentException("delete ${it.path} failed")
                        }
                    }
                } finally {
                    for (i in 0 until readLockCount)
                        readLock.lock()
                    writeLock.unlock()
                }
            } catch (ex: CancellationException) {
            } catch (ex: Throwable) {
                val ole = OlapRuntimeException("do ${source.contentToString()} zip to $target failed. ${ex.message}", null, ex)
                UnhandledExceptionEventArgs.onError(this, ole, "SeqLogZip")
            } finally {
                // Taken inside the try block, so every path, including an early cancel return,
                // releases the zip read lock.
                readLock.unlock()
            }
        }
    }

    fun flush() {
        // The buffer is flushed first so buffered commands reach the file writer before the writer
        // itself is flushed.
        _cacheWriter.flush()
        _logWriter.flush()
    }

    override fun close() {
        _cacheWriter.flush()
        _logWriter.flush()

        //主动切掉最后一个日志，并进行zip。
        if (_logWriter.needSplit) {
            dealZipThing()
        }

        _logWriter.close()

        //没有锁状态切换
        _cancelToken.cancel()

        //这里是为了等待后台压缩任务的完成。也就是如果有后台压缩任务，这里就会等待。
        //最多等待2分钟，避免无限等待。
        try {
            // Taking the write side blocks until no zip task holds the read side, for at most 120
            // seconds.
            _zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)
        }
        finally {
            _zipLock.writeLock().unlock()
        }
    }

    /**
     * Unlike close(), this skips flushing and splitting and only cancels and waits for zip tasks
     * after the writer's simulateCrash.
     */
    internal fun simulateCrash(){
        _logWriter.simulateCrash()
        //没有锁状态切换
        _cancelToken.cancel()

        //这里是为了等待后台压缩任务的完成。也就是如果有后台压缩任务，这里就会等待。
        //最多等待2分钟，避免无限等待。
        try {
            _zipLock.writeLock().tryLock(120, TimeUnit.SECONDS)
        }
        finally {
            _zipLock.writeLock().unlock()
        }
    }

    /**
     * The last id held by the active file; it is start - 1 when that file is empty.
     */
    internal fun endId(): Long = _logWriter.end
}
