/*
 * Gives a workspace plugin one companion plugin per cube, stored in each cube workspace's plugin
 * collection under cubePluginKey. Lookups keep the last plugin found, so repeated calls for the
 * same cube skip the workspace search. The cached plugin is dropped once its cube workspace is
 * closed. When the constructor's flag is set, a plugin is also created for every cube workspace
 * that loads.
 */
package kd.bos.olapServer2.storages.plugins

abstract class OlapWorkspaceBasicPlugin<T : CubeWorkspacePlugin>
        internal constructor(context: OlapWorkspacePluginContext, autoCreateCubePlugin: Boolean)
            : OlapWorkspacePlugin(context) {
    /**
     * Must equal the key of each plugin that createCubePlugin returns, because getOrCreate checks
     * this with require.
     */
    protected abstract val cubePluginKey: Any

    init {
        if (autoCreateCubePlugin) {
            context.cubeWorkspaceLoading += this::onCubeWorkspaceLoading
        }
    }

    protected abstract fun createCubePlugin(context:CubeWorkspacePluginContext) : T

    /**
     * Caches a single cube, so calls that switch between cubes search the workspace every time.
     */
    private var _lastFindCubePlugin : T? = null


    protected fun getOrCreateCubePlugin(cubeName: String): T? {
        val last = _lastFindCubePlugin
        if (last != null && last.context.cubeName == cubeName) {
            // A cached plugin whose cube workspace has closed is never returned; the search starts
            // again.
            if (!last.context.cubeWorkspace.isClosed)
                return last
            else
                _lastFindCubePlugin = null
        }
        val cubeWorkspace = this.context.olapWorkspace.tryGet(cubeName)
        return if (cubeWorkspace != null) {
            // The initializer runs only when no plugin is stored under the key yet.
            val value = cubeWorkspace.plugins.getOrCreate<T>(this.cubePluginKey) { this.createCubePlugin(it) }
            _lastFindCubePlugin = value
            ; value
        } else {
            // An unknown cube name gives null and creates nothing.
            null
        }
    }

    protected fun tryGetCubePlugin(cubeName: String): T? {
        val last = _lastFindCubePlugin
        if (last != null && last.context.cubeName == cubeName) {
            if (!last.context.cubeWorkspace.isClosed)
                return last
            else
                _lastFindCubePlugin = null
        }
        val cubeWorkspace = this.context.olapWorkspace.tryGet(cubeName)
        return if (cubeWorkspace !== null) {
            // Never creates a plugin; a stored value of another type yields null.
            val value = cubeWorkspace.plugins.tryGet(this.cubePluginKey) as? T
            if (value != null)
                _lastFindCubePlugin = value
            ; value
        } else {
            null
        }
    }

    fun isEnabled(cubeName: String): Boolean {
        val plugin = this.tryGetCubePlugin(cubeName)
        // A cube with no plugin counts as disabled.
        return if (plugin == null) false else plugin.enabled
    }

    protected fun removeCubePlugin(cubeName: String): T? {
        val workspace = this.context.olapWorkspace.tryGet(cubeName)

        if (workspace != null) {
            val last = _lastFindCubePlugin
            // Clears the cache only when it holds this cube, so a removed plugin is not handed out
            // again.
            if(last != null && last.context.cubeName == cubeName)
                _lastFindCubePlugin = null
            return workspace.plugins.remove<T>(this.cubePluginKey)
        } else {
            return null
        }
    }

    /**
     * Subscribed in init only when autoCreateCubePlugin is true.
     */
    private fun onCubeWorkspaceLoading(sender:OlapWorkspacePluginContext, e: CubeWorkspaceEventArgs) {
        e.cubeContext.plugins.getOrCreate<T>(cubePluginKey) { this.createCubePlugin(it) }
    }
}
