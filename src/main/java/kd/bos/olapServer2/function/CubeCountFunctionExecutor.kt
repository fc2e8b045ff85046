/*
 * Reports how many cubes the OLAP workspace metadata holds, as a decimal string under "cubeCount".
 * The cube workspace and parameters are never read, so this works without a selected cube.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class CubeCountFunctionExecutor : IFunctionExecutor {

    override val name: String
        get() = "getCubeCount"
    override val description: String
        get() = Res.CubeCountFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val properties = PropertyBag()
        // The count is stored as text, although functionInfo declares the result type as long.
        properties["cubeCount"] = olapWorkspace.metadata.cubes.count.toString()
        return properties
    }
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false)
                .addResult(FunctionInfo.ResultItem("cubeCount", null, "long"))
}
