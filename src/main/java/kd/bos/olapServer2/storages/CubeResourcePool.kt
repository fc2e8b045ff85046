/*
 * Lazily creates and caches one cube's storage objects: a shared container resource, a data
 * storage built on it, and the input row lists read from that storage. The shared resource and
 * data storage use double-checked locking on the pool's own monitor, so each is built at most
 * once. Row and split counts are kept in the shared resource's main metadata, and the input row
 * list is rebuilt whenever the split count changes. After close, the row list getters throw
 * ClosedChannelException, and gc checks the zip task only once an input row list exists.
 */
package kd.bos.olapServer2.storages

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap.NamedMinMutableBitmap
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.gc.ZipInputRowList

class CubeResourcePool(
    val cube: Cube,
    private val bufferProvider: IByteBufferProvider,
    private val changeVersionManager: ChangeVersionManager
) {
    /**
     * Volatile so the unlocked first read in the getter sees a fully built instance; the recheck
     * inside synchronized(this) stops two threads from each creating one.
     */
    @Volatile
    private var _sharedResource: CubeBigContainerResource? = null

    val sharedResource: CubeBigContainerResource
        get() {
            val resource = _sharedResource
            if (resource != null) return resource
            return synchronized(this) {
                val sr = _sharedResource
                if (sr != null) sr
                else {
                    // The dimension count is read from the cube at the moment of first access.
                    _sharedResource = CubeBigContainerResource(bufferProvider, cube.dimensions.count)
                    _sharedResource!!
                }
            }
        }

    @Volatile
    private var _dataStorage: CubeDataStorage? = null

    val dataStorage: CubeDataStorage
        get() {
            val storage = _dataStorage
            if (storage != null) return storage

            // This is the same monitor that sharedResource locks, and monitors are reentrant, so
            // building the storage here may also create the shared resource without deadlock.
            return synchronized(this) {
                val ds = _dataStorage
                if (ds != null) ds
                else {
                    _dataStorage = CubeDataStorage(cube, sharedResource)
                    _dataStorage!!
                }
            }
        }

    val zipTaskExecutor = RuntimeZipTaskExecutor()

    private var _inputRowList: InputRowList? = null

    // Rebuilt whenever the split count no longer matches the cached list.
    val inputRowList: InputRowList
        get() {
            // Any access after close throws here, before a list is built.
            checkServiceStatus()
            val splitCount = splitCount
            var result = _inputRowList
            // Example: if the cached list was built while splitCount was 3 and the metadata now
            // says 4, this access builds and caches a new list.
            if (result == null || result.splitCount != splitCount) {
                result = dataStorage.createInputRowList(changeVersionManager, sharedResource.cubeMainMetadata)
                _inputRowList = result
            }
            return result
        }

    @Volatile
    private var _isClosed = false
    private fun checkServiceStatus() {
        if (_isClosed) throw ClosedChannelException()
    }

    private var _zipInputRowList: ZipInputRowList? = null

    val zipInputRowList: ZipInputRowList
        get() {
            checkServiceStatus()
            val list = _zipInputRowList
            if (list != null) return list
            // Built once and kept; unlike inputRowList, it is not rebuilt when the split count
            // changes.
            return ZipInputRowList(cube, dataStorage).also { _zipInputRowList = it }
        }

    /**
     * Both reads and writes go straight to the main metadata, so touching either one creates the
     * shared resource if it does not exist yet.
     */
    var rowCount: Long
        get() = sharedResource.cubeMainMetadata.rowCount
        set(value) {
            sharedResource.cubeMainMetadata.rowCount = value
        }

    var splitCount: Long
        get() = sharedResource.cubeMainMetadata.splitCount
        set(value) {
            sharedResource.cubeMainMetadata.splitCount = value
        }

    fun bind(event: MetadataEvent) {
        CubeMetadataBinding(this).bind(event)
    }

    /**
     * Deleting first means any bitmap with the same name is replaced by a fresh one.
     */
    fun recreateNamedMinBitmap(name: String): NamedMinMutableBitmap {
        this.dataStorage.deleteNamedMinBitmap(name)
        return this.dataStorage.createNamedMinBitmap(name)
    }

    fun deleteNamedMinBitmap(name: String) {
        this.dataStorage.deleteNamedMinBitmap(name)
    }

    fun gc(healthReports: HealthReportContainer, metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        // A pool that never built an input row list has no zip work to check.
        if (_inputRowList !== null) {
            zipTaskExecutor.checkLastTask(healthReports, this, metadataLock, dataLock)
        }
    }

    fun close() {
        if (_isClosed) return
        // The flag is checked again under the lock, so the executor and the shared resource are
        // closed only once. The shared resource is closed only if it was ever created.
        synchronized(this) {
            if(_isClosed) return
            _isClosed = true

            zipTaskExecutor.close()
            _sharedResource?.close()
        }
    }
}
