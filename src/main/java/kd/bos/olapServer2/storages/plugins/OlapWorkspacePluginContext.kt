/*
 * Gives workspace plugins narrow access to their OLAP workspace: its plugin collection, its
 * function registry and two of its events. Every member delegates to olapWorkspace, so nothing is
 * copied or cached here.
 */
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.OlapWorkspace

class OlapWorkspacePluginContext(internal val olapWorkspace: OlapWorkspace) {
    val plugins : PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>
        get() = this.olapWorkspace.plugins

    fun registerFunctionExecutor(functionExecutor: PluginFunctionExecutor) {
        // A proxy of the executor is registered, not the executor itself.
        this.olapWorkspace.functions.register(functionExecutor.createProxy())
    }

    val cubeWorkspaceLoading : EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs> get() = this.olapWorkspace.cubeWorkspaceLoading
    val collecting : EventHandlerList<OlapWorkspacePluginContext, EventArgs> get() = this.olapWorkspace.collecting
}
