/*
 * Backs up each dimension's key column by streaming row keys into one run-length encoded temporary
 * file per dimension, then exposes those files as FileBackup entries for the manifest and the LZMA
 * content. The constructor creates the temp files, their writers and the FileBackup list, all in
 * the cube's dimension order. copyRowsToTempFile appends only the rows added since its previous
 * call, under the read lock. flush pushes buffered writer output and then initializes each
 * FileBackup; close closes the writers and deletes the temp files.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kd.bos.olapServer2.backup.bigFile.RunLengthIntListWriter
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.ICubeDataLock

/**
 * 成员备份。
 */
internal class KeysBackup(private val cubeWorkspace: AbstractCubeWorkspace,
                          /**
                           * 数据锁，复制key数据时加读锁
                           * */
                          val dataLock: ICubeDataLock
) : IBackupItem {
    /**
     * Number of rows already written to every temp file; zipInt writes from this index up to the
     * new row count, so copying at 100 rows and again at 150 writes rows 0..99 and then only rows
     * 100..149.
     */
    private var _keyLastCount: Long = 0

    /**
     * 每个维度key文件的备份对象
     */
    private var _fileBackups: Array<FileBackup>

    /**
     * 每个维度一个临时文件，记录该维度数据的key
     */
    private val _files: Array<File>

    /**
     * 每个维度临时文件的写入器
     */
    private val writers: Array<RunLengthIntListWriter>

    override val fileCount: Int
        get() = _files.count()

    init {
        val cube = cubeWorkspace.metadata

        var dims = cube.dimensions

        // 每个维度创建一个临时文件，创建失败时关闭已创建的文件
        val temps = mutableListOf<AutoCloseable>()
        // If any temp file cannot be created, every resource already in temps is closed, with
        // close errors ignored, so the original exception is the one rethrown.
        val safeFiles = try {
            val resources = ManagedResourceList(temps)
            Array(dims.count) { resources.put<SafeFile>(SafeFile(File.createTempFile("dim_" + dims.get(it).name, ".tmp"))) }
        } catch (ex: Throwable) {
            for (res in temps) {
                try {
                    res.close()
                } catch (e: Throwable) {
                }
            }
            throw ex
        }
        this._files = safeFiles.map { f -> f.file }.toTypedArray<File>()

        // Each writer goes through a BufferedOutputStream, so written keys may stay in memory
        // until flush or close is called.
        this.writers = Array(_files.count()) { RunLengthIntListWriter(BufferedOutputStream(_files[it].safeOutputStream())) }
        // 资源打开完毕

        var modelPath = with(BackupConstant) { cubeWorkspace.getPartitionKey() }
        // Entry name is the partition key joined with "<dimension name>.keys"; index i matches the
        // temp file and writer of dimension i.
        this._fileBackups = Array(_files.count()) { FileBackup(_files[it].absolutePath, BackupFileType.Keys, Paths.get(modelPath, dims.get(it).name + ".keys").toString(), false) }
    }

    /**
     * parallelTasks is not used; the copy runs synchronously on the calling thread.
     */
    override fun init(parallelTasks: MutableList<() -> Unit>) {
        copyRowsToTempFile()
    }

    override fun writeManifest(stream: DataOutputStream) {
        for (b in _fileBackups) {
            b.writeManifest(stream)
        }
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        for (b in _fileBackups) {
            b.writeContent(encoder, stream);
        }
    }

    override fun close() {
        for (item in writers) {
            item.close()
        }
        for (item in  _files) {
            item.delete()
        }
    }

    /**
     * 复制key数据到临时文件，返回该刷盘的总的rowCount
     */
    fun copyRowsToTempFile(): Long {
        // The read lock is held across both the snapshot and the writes, and rowCount comes from
        // the first dimension's list, which assumes every dimension has the same length; with no
        // dimensions it is 0.
        dataLock.readLock.use {
            val keysList = createKeysList()
            val rowCount = if (keysList.count() > 0) keysList[0].count else 0L
            zipInt(keysList, rowCount)
            return rowCount;
        }
    }

    private fun createKeysList(): Array<IImmutableListInt> {
        val dataStorage = cubeWorkspace.dataStorage
        val dimensions = cubeWorkspace.metadata.dimensions
        val splitCount = cubeWorkspace.resourcePool.splitCount
        val bufferSize = cubeWorkspace.resourcePool.rowCount
        return Array(dimensions.count) {
            val dimension = dimensions.get(it)
            dataStorage.createImmutableListInt(dimension, splitCount, bufferSize)
        }
    }

    private fun zipInt(keysList: Array<IImmutableListInt>, rowCount: Long) {
        // There must be exactly one writer for each key list, in the same order.
        require(keysList.count() == writers.count())

        // When no rows were added since the last copy, nothing is written and the counter is
        // unchanged.
        if (_keyLastCount < rowCount) {
            val parallel = Executors.newCachedThreadPool()
            // 每个维度一个任务，写入上次之后新增的key
            val futures = Array<Future<*>>(keysList.count()) {
                val data = keysList[it]
                val runLengthWriter = writers[it]
                parallel.submit {
                    for (i in _keyLastCount until rowCount)
                        runLengthWriter.write(data.get(i))
                }
            }
            for(item in futures)
            {
                item.get()
            }
            parallel.shutdown()
            _keyLastCount = rowCount
        }
    }

    fun flush(){
        for (item in writers) {
            item.flush()
        }

        for (item in _fileBackups) {
            item.init(mutableListOf())
        }
    }
}
