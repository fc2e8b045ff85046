/*
 * Lists the names of all cubes in the OLAP workspace metadata and returns them as one JSON array
 * string under "cubes". The cube workspace and parameters are not read.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

internal class DBStructureFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getDBStructure"
    override val description: String
        get() = Res.DBStructureFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val cubeNames = ArrayList<String>()
        // Names are added in the order the cube collection iterates, so that is the order callers
        // see in the array.
        for (cubeEntry in olapWorkspace.metadata.cubes) {
            cubeNames.add(cubeEntry.name)
        }

        val properties = PropertyBag()
        val cubeJson = JsonHelper.mapper.writeValueAsString(cubeNames)
        properties["cubes"] = cubeJson
        return properties
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false)
                .addResult(FunctionInfo.ResultItem("cubes", null, "json"))
}
