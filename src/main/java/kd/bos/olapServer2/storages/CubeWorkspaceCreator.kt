/*
 * Lazily opens and caches the CubeWorkspace of one cube under the parent's root directory, and
 * unloads it when idle. getValue does a lock-free tryGetValue, then rechecks and creates inside
 * synchronized(this). Each successful fetch marks metadataLock.beings active, and gc compares that
 * activity with OlapWorkspace.cubeWorkspaceUnloadTimeout to choose between the workspace's own gc
 * and closing it.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.tools.getCurrentTime
import kd.bos.olapServer2.tools.Res

class CubeWorkspaceCreator(
        val cubeId: Int,
        val cubeName: String,
        val parent: OlapWorkspace) {

    /**
     * Holds one of the companion codes Ready, IsClosed or IsDeleted, and starts as Ready.
     */
    private var _state: Int = 0

    @Volatile
    private var _value: CubeWorkspace? = null

    val metadataLock: ICubeMetadataLock = CubeMetadataLock()

    val isInitialized: Boolean
        get() =
            _value != null

    private val cubeDataPath: String
        get() =
            Paths.get(parent.rootPath, cubeName).toString()

    fun tryGetValue(): CubeWorkspace? {
        val v = _value ?: return null

        // Once the state leaves Ready, a loaded workspace is hidden, so getValue goes on to
        // create, which throws for the closed or deleted state.
        if (_state == Ready) {
            metadataLock.beings.active()
            return v
        } else {
            return null
        }
    }

    fun getValue(): CubeWorkspace {
        return tryGetValue() ?: synchronized(this) {
            // The second check inside the monitor stops two threads that both missed the first
            // check from each creating a workspace.
            tryGetValue() ?: create()
        }
    }

    private fun create(): CubeWorkspace {
        when (_state) {
            IsClosed ->
                throw Res.getRuntimeException(Res.OlapWorkspaceException_4, cubeName)

            IsDeleted ->
                throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName)

            else -> {
                val result = CubeWorkspace(cubeDataPath, cubeId, metadataLock)

                // Rejects a directory whose metadata names another cube, and leaves nothing
                // cached.
                if (cubeName != result.metadata.name) {
                    throw IllegalArgumentException("cubeName:$cubeName, but metadata.Name:${result.metadata.name}"
                    )
                }

                val tc = result.plugins.context
                parent.cubeWorkspaceLoading(parent.pluginContext, CubeWorkspaceEventArgs(tc))
                // Published only after the loading event has run. Other threads see null until
                // then, and if a handler throws, the next getValue tries again.
                _value = result

                return result
            }
        }
    }

    fun <R> enterRead(body: (CubeWorkspace) -> R): R {
        return metadataLock.readLock.use {
            return body(getValue())
        }
    }

    /**
     * Also hands the body the held read-lock handle.
     */
    fun <R> enterRead(body: (CubeWorkspace, Closeable) -> R): R {
        return metadataLock.readLock.use {
            return body(getValue(), it)
        }
    }

    fun <R> enterWrite(body: (CubeWorkspace) -> R): R {
        return metadataLock.writeLock.use {
            return body(getValue())
        }
    }

    fun gc() {
        try {
            gcCore()
        } catch (ex: Throwable) {
            // For a loaded workspace, the failure becomes an Error health report plus a call to
            // the global error handler, with non-Olap exceptions wrapped. Before loading, the
            // exception is rethrown.
            if (isInitialized) {
                getValue().healthReports.commit(HealthReport(
                        "GC-" + getCurrentTime(),
                        cube = cubeName,
                        message = ex.message ?: "gc error",
                        level = HealthReportLevel.Error,
                        forbidPrivilege = PrivilegeType.None.code))

                val cEx = when (ex) {
                    is OlapRuntimeException -> ex
                    else -> OlapRuntimeException("gc error at $cubeName: ${ex.message}", cubeName, ex)
                }

                UnhandledExceptionEventArgs.onError(this, cEx, "gc-$cubeName")
            } else {
                throw ex
            }
        }
    }

    private fun gcCore() {
        val current = _value ?: return

        if (metadataLock.beings.lastActiveInterval < OlapWorkspace.cubeWorkspaceUnloadTimeout && !current.isClosed) {
            current.gc()
        } else {
            // While the workspace's metadata lock has a holder, the activity time is refreshed so
            // unloading waits for a later pass.
            if (current.metadataLock.hasHolder()) {
                metadataLock.beings.active()
            } else {
                // The write lock waits for readers to leave. The monitor then rechecks that _value
                // is the same open instance before clearing and closing it.
                metadataLock.writeLock.use {
                    synchronized(this) {
                        val v = _value

                        if (v != null && current === v && !v.isClosed) {
                            _value = null
                            v.close()
                        }
                    }
                }
            }
        }
    }

    fun delete() {
        // _value keeps the closed workspace, and getValue now throws the deleted error.
        _state = IsDeleted

        _value?.close()
    }

    fun shutdown(): CubeWorkspace? {
        // Returns the loaded workspace, or null, without closing it.
        _state = IsClosed

        return _value
    }

    companion object {
        private const val Ready = 0
        private const val IsClosed = 1
        private const val IsDeleted = 2
    }
}
