/*
 * Registers file backups for one object-typed measure of a partition. It counts the "measure" key
 * files and dat files under rootPath/cube/partitionKey/globalID and registers one FileBackup for
 * each. The base class then collects their tasks. Paths given to FileBackup are relative to the
 * cube folder, and only the key files are kept in _indexFiles.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class MeasureObjectBackup(private val cubeWorkspace: AbstractCubeWorkspace, private val rootPath: String, private val measure: Measure) : DistributedBackup<IBackupItem>() {
    private val _indexFiles = mutableListOf<FileBackup>()

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val cube = cubeWorkspace.metadata.name
        val partitionPath = with(BackupConstant) { cubeWorkspace.getPartitionKey() }
        // This absolute path is used only for counting files.
        var basePath = Paths.get(rootPath, cube, partitionPath, measure.globalID.toString()).toString()
        val keyFileCount = BackupConstant.getFileCount(basePath, "measure", "key")
        for (index in 0 until keyFileCount) {
            // The first file has no suffix: index 0 gives "measure.key", and index 2 gives
            // "measure2.key".
            val keyFilePath = Paths.get(partitionPath, measure.globalID.toString(), "measure${if (index == 0) "" else index.toString()}.key").toString()
            val fileBackup = FileBackup(cube, rootPath, keyFilePath, BackupFileType.OtherFile)
            registerProxy(fileBackup)
            _indexFiles.add(fileBackup)
        }

        val datFileCount = BackupConstant.getFileCount(basePath, "measure", "dat")
        for (index in 0 until datFileCount) {
            val datFilePath = Paths.get(partitionPath, measure.globalID.toString(), "measure${if (index == 0) "" else index.toString()}.dat").toString()
            val fileBackup = FileBackup(cube, rootPath, datFilePath, BackupFileType.OtherFile)
            registerProxy(fileBackup)
        }

        // Called after registration so that the proxies added above are included.
        super.init(parallelTasks)
    }
}
