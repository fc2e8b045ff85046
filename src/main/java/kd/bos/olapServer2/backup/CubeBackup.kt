/*
 * Collects one cube's metadata files and partition data into backup items, then writes them as a
 * single stream. The stream holds a version 5 header, the last committed transaction id, a file
 * count, a manifest, LZMA coder properties and the encoded content. The constructor registers the
 * items, and backup() initialises them under the caller's metadata read lock, releases that lock,
 * then writes. close() closes the registered items.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.OutputStream

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * 备份workspace的目录下的文件
 */
class CubeBackup(
    private val workspace: CubeWorkspace,
    private val outputStream: OutputStream,
    private var metadataReadLock: Closeable?,
    rootPath: String
) : Closeable {

    private val items = DistributedBackup<IBackupItem>()
    private val cube = workspace.metadata

    init {
        val cubeName = cube.name
        // Only metadata files that exist under rootPath/cubeName are registered.
        workspace.metadataStorage.getFileNames().forEach { metaFile ->
            val dbFile = Paths.get(rootPath, cubeName, metaFile).toFile()
            if (dbFile.exists()) {
                items.registerProxy(FileBackup(cubeName, rootPath, metaFile, BackupFileType.MetaData))
            }
        }
        val jsonFile = fileSafeConstructor(Paths.get(rootPath, cubeName, "cube.json").toString())
        if (jsonFile.exists()) {
            items.registerProxy(FileBackup(cubeName, rootPath, "cube.json", BackupFileType.MetaData))
        }

        if (cube.enabledPartition) {
            for (subWorkspace in workspace.partitionWorkspaces) {
                // Empty partitions are skipped. Each partition's key item and its write-locked
                // measure item share that partition's data lock.
                if (subWorkspace.rowCount > 0) {
                    val dataLock = subWorkspace.dataLock
                    val keyItem = KeysBackup(subWorkspace, dataLock)
                    val measureItem = MeasuresBackup(keyItem, subWorkspace, rootPath)
                    items.registerProxy(keyItem)
                    items.registerProxy(WriteLockBackupItem(measureItem, dataLock))
                }
            }
        } else {
            // Without partitioning, only the first partition workspace is backed up.
            val workspace = workspace.partitionWorkspaces.first()
            if (workspace.rowCount > 0) {
                val dataLock = workspace.dataLock
                val keyItem = KeysBackup(workspace, dataLock)
                items.registerProxy(keyItem)
                val measureItem = MeasuresBackup(keyItem, workspace, rootPath)
                items.registerProxy(WriteLockBackupItem(measureItem, dataLock))
            }
        }
    }

    fun backup() {
        val readers = ArrayList<() -> Unit>()
        // Captured before the items are initialised, and written into the header as the backup
        // version.
        val version = workspace.transactionManager.lastCommittedTransactionId
        items.init(readers)
        // 初始化完成后释放元数据读锁
        metadataReadLock?.let {
            it.close()
            metadataReadLock = null
        }
        write(version)
    }

    private fun write(version: Long) {
        val writer0 = DataOutputStream(BufferedOutputStream(outputStream))
        writer0.write(BackupConstant.backupFileHeader_v5.toByteArray())
        writer0.writeLong(version)
        writer0.writeInt(items.fileCount)
        items.writeManifest(writer0)

        val encoder = Encoder()
        encoder.SetNumFastBytes(5)
        encoder.WriteCoderProperties(writer0)
        items.writeContent(encoder, writer0)
        // Flushes the buffering wrappers but leaves the caller's stream open.
        writer0.flush()
    }

    override fun close() {
        items.close()
    }
}
