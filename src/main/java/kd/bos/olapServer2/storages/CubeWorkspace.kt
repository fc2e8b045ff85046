/*
 * Holds one cube's metadata and sends writers, queries, row counts, transactions and gc to a
 * proxy. The proxy is either passed in by the caller or chosen by whether the metadata enables
 * partitioning. On a metadata update the cube is rebuilt from the metadata database. A built-in
 * proxy is replaced when the partition flag flips; otherwise the current proxy handles the update
 * and returns the proxy to keep. Plugins, event handler lists, access strategies and health
 * reports are also held here. Close runs under the metadata write lock.
 */
package kd.bos.olapServer2.storages

import java.security.MessageDigest

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxCubeWorkspaceProxy
import kd.bos.olapServer2.transactions.TransactionManager

class CubeWorkspace(
    private val path: String,
    val cubeId: Int,
    val metadataLock: ICubeMetadataLock,
    private val _metadataBase: IMetadataDatabase,
    cubeWorkspaceProxy: ICubeWorkspaceProxy?
) {
    /**
     * JvmOverloads gives Java callers an overload taking only a path, which uses cubeId -1 and a
     * new CubeMetadataLock.
     */
    @JvmOverloads
    constructor(path: String, cubeId: Int = -1) : this(path, cubeId, CubeMetadataLock())
    /**
     * Passing a null proxy makes the workspace choose a built-in proxy from the metadata.
     */
    constructor(path: String, cubeId: Int, metadataLock: ICubeMetadataLock)
            : this(path, cubeId, metadataLock, IMetadataDatabase.readFrom(path), null)

    private val pluginContext = CubeWorkspacePluginContext(this)
    val plugins = PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext>(pluginContext)
    /**
     * Volatile so readers of metadata see the cube swapped in by onMetadataUpdated.
     */
    @Volatile private var _metadata: Cube = _metadataBase.build()
    val metadata: Cube get() = _metadata
    val accessStrategies = AccessStrategyCollection()
    val healthReports = HealthReportContainer(accessStrategies)

    private fun createProxy(): ICubeWorkspaceProxy = if (_metadata.enabledPartition)
        PartitionCubeWorkspaceProxy(this, _metadataBase, this.path)
    else BasicCubeWorkspaceProxy(this, _metadataBase, this.path)

    private var _cubeWorkspaceProxy: ICubeWorkspaceProxy = cubeWorkspaceProxy ?: createProxy()
    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace> get() =
        _cubeWorkspaceProxy.partitionWorkspaces
    val metadataStorage: ICubeMetadataStorage get() =
        _cubeWorkspaceProxy.metadataStorage

    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>? = null, withLock: Boolean = true): IInputRowWriter =
        _cubeWorkspaceProxy.createWriter(strategy, withLock)

    val partitionRowSizeSnapshot get(): LongArray =
            _cubeWorkspaceProxy.partitionRowSizeSnapshot

    val inputRowWriterCreating = EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>()
    val metadataUpdated = EventHandlerList<CubeWorkspacePluginContext, MetadataUpdatedEventArgs>()
    val collecting = EventHandlerList<CubeWorkspacePluginContext, EventArgs>()

    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession =
        _cubeWorkspaceProxy.createQuerySession(query, isParallel)

    val rowCount: Long get() = _cubeWorkspaceProxy.rowCount

    val transactionManager: TransactionManager get() =
        _cubeWorkspaceProxy.transactionManager

    /**
     * Hashes the decimal text of cubeId followed by the cube name's bytes in the default charset.
     * For example, cubeId 7 and name "Sales" give the MD5 of "7Sales".
     */
    val md5: ByteArray get() {
        val md = MessageDigest.getInstance("MD5")
        md.update(cubeId.toString().toByteArray())
        md.update(_metadata.name.toByteArray())

        return md.digest()
    }

    fun onMetadataUpdated() {
        val newMetadata = _metadataBase.build()
        // A rebuild must keep the cube name. Otherwise IllegalArgumentException is thrown before
        // _metadata changes.
        require(newMetadata.name == _metadata.name)

        val oldEnabledPartition = _metadata.enabledPartition
        val newEnabledPartition = newMetadata.enabledPartition
        // This must be assigned before createProxy runs, because createProxy picks the proxy type
        // from _metadata.
        _metadata = newMetadata

        // The new proxy is built before the old one closes. Other proxies, such as sandbox ones,
        // are never swapped here; the proxy their update returns becomes current.
        this._cubeWorkspaceProxy = if (isBuiltinProxy() && oldEnabledPartition != newEnabledPartition) {
            val proxy1 = createProxy()
            _cubeWorkspaceProxy.close()
            proxy1
        } else _cubeWorkspaceProxy.onMetadataUpdated(newMetadata)
    }

    private fun isBuiltinProxy(): Boolean =
        _cubeWorkspaceProxy is BasicCubeWorkspaceProxy
                || _cubeWorkspaceProxy is PartitionCubeWorkspaceProxy

    val isSandboxEnv get() = _cubeWorkspaceProxy is SandboxCubeWorkspaceProxy

    fun gc() {
        // The proxy's gc runs first, then the collecting handlers get the default event args.
        _cubeWorkspaceProxy.gc(metadataLock)
        collecting.invoke(pluginContext, EventArgs.Default)
    }

    @Volatile
    private var _isClosed = false

    val isClosed get() = _isClosed
    fun close() {
        if (_isClosed) return

        // Holding the write lock keeps close from running while others hold the metadata lock. The
        // flag is set only after the proxy, the metadata base and the plugins are closed, so
        // isClosed stays false while that work is underway.
        this.metadataLock.writeLock.use {
            if(_isClosed) return@use

            _cubeWorkspaceProxy.close()
            _metadataBase.close()
            this.plugins.close()
            this._isClosed = true

        }
    }
}
