/*
 * Implements getProperties, which copies a cube's metadata properties into a fresh result bag.
 * Which cube is read depends on the call. Without a cube workspace, the path parameter names the
 * cube to look up. With one, the current cube is used only when the path is empty. Any other
 * combination returns an empty bag.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class PropertyFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getProperties"

    override val description: String
        get() = Res.PropertyFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val thePath = getPath(parameters)
        val result = PropertyBag()
        if (cubeWorkspace === null) {
            if (! thePath.isEmpty()) {
                val metadata = olapWorkspace.getCubeWorkspace(thePath).metadata
                metadata.properties.copyTo(result)
            }
        } else {
            val metadata = cubeWorkspace.metadata
            if (thePath.isEmpty()) {
                metadata.properties.copyTo(result)
            }
        }
        return result
    }

    private fun getPath(parameters: ImmutablePropertyBag): String {
        // Reads the parameter under the same "path" key that functionInfo declares.
        return parameters["path"]
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true).addParameter(
                FunctionInfo.ParameterItem("path", Res.PropertyFunctionExecutorParam_1)
        )
}
