/*
 * Returns the selected cube's metadata as the JSON produced by toJsonV1, under the key
 * "cubeStructure".
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class CubeStructureFunctionExecutor : IFunctionExecutor {
    override val description: String
        get() = Res.CubeStructureFunctionExecutorDescription
    override val name: String
        get() = "getCubeStructure"
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)
                .addResult(FunctionInfo.ResultItem("cubeStructure", null, "json"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val properties = PropertyBag()
        // Unlike the other cube-level executors, this one does not throw for a missing cube
        // workspace. A null workspace or null metadata yields an empty string, so callers must
        // treat "" as having no structure.
        val json = cubeWorkspace?.metadata?.toJsonV1() ?: ""
        properties["cubeStructure"] = json
        return properties
    }
}
