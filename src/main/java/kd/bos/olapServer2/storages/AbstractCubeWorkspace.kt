/*
 * Owns one cube's storage state under a directory path: the metadata, a resource pool built on
 * byte buffers for that path, and a metadata storage built on that pool. Accessors read the
 * current volatile pool, so callers see the replacement after onMetadataUpdated swaps it in. A
 * shared change-version manager outlives each pool, and close runs under the data lock's write
 * lock.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.storages.writers.PartitionWriteAdapter

abstract  class AbstractCubeWorkspace(
  @Volatile  private var _metadata: Cube,
    private val path: String
    ) {

    val resourcePool: CubeResourcePool
        get() = _resourcePool

    val dataStorage: CubeDataStorage
        get() = _resourcePool.dataStorage
    val dataLock: ICubeDataLock = CubeDataLock()

    fun createPartitionWriteAdapter(): IPartitionWriteAdapter {
        return PartitionWriteAdapter(with(BackupConstant) { this@AbstractCubeWorkspace.getPartitionKey() }, _metadata, _resourcePool)
    }

    val metadataStorage: CubeMetadataStorage
        get() = _metadataStorage


    val metadata: Cube
        get() = _metadata

    val inputRowList: InputRowList
        get() = resourcePool.inputRowList

    val rowCount: Long
        get() = resourcePool.rowCount

    /**
     * Must be declared before _resourcePool and _metadataStorage, because property initializers
     * run in declaration order and each later one reads the earlier fields.
     */
    private val _changeVersionManager = ChangeVersionManager()
    @Volatile
    private var _resourcePool = CubeResourcePool(_metadata, DefaultByteBufferProvider(path),
            _changeVersionManager)
    @Volatile
    private var _metadataStorage = CubeMetadataStorage(resourcePool, path)


    fun onMetadataUpdated(newMetadata: Cube) {
        require(newMetadata.name == _metadata.name)
        _metadata = newMetadata
        // The new pool and storage are built before the old pool is closed; then the version is
        // bumped and the fields are swapped.
        val resourcePool = CubeResourcePool(newMetadata, DefaultByteBufferProvider(path),
                _changeVersionManager)
        val metadataStorage = CubeMetadataStorage(resourcePool, path)
        _resourcePool.close()
        _changeVersionManager.updateChangeVersion()
        _resourcePool = resourcePool
        _metadataStorage = metadataStorage
    }

    fun gc(healthReports: HealthReportContainer, metadataLock: ICubeMetadataLock) {
        resourcePool.gc( healthReports,  metadataLock, dataLock)
    }

    fun close() {
        dataLock.writeLock.use({ ignored -> resourcePool.close() })
    }
}
