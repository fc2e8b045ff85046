/*
 * Lets plugin code define functions that work on plugin contexts instead of workspaces. A subclass
 * supplies name, description and execute. createProxy wraps the subclass in an IFunctionExecutor
 * that forwards name, description and functionInfo unchanged. On execute, the wrapper swaps both
 * workspaces for their plugin contexts before calling the subclass.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * 插件函数
 */
abstract class PluginFunctionExecutor {

    abstract val name: String
    abstract val description: String
    /**
     * By default the info carries only name and description, with no declared parameters or
     * results. Override it to add them.
     */
    open val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)

    abstract fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag

    internal fun createProxy(): IFunctionExecutor {
        return PluginFunctionExecutorProxy(this)
    }

    private class PluginFunctionExecutorProxy : IFunctionExecutor {
        private val real: PluginFunctionExecutor

        constructor(real: PluginFunctionExecutor) {
            this.real = real
        }

        override val name: String
            get() = real.name

        override val description: String
            get() = real.description

        override val functionInfo: FunctionInfo
            get() = real.functionInfo

        override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            val olapContext = olapWorkspace.plugins.context
            // When there is no cube workspace, the plugin receives a null cube context instead of
            // an error.
            val cubeContext = cubeWorkspace?.plugins?.context
            return real.execute(olapContext, cubeContext, parameters)
        }
    }
}
