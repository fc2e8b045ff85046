/*
 * Returns the cube's aggregation shield rules as one JSON string under the key "result". It needs
 * a cube workspace. It opens a writer context on that cube's metadata storage only to reach its
 * cube builder. It then serializes the builder's aggShieldRules and closes the context through
 * use, even if serialization throws, before returning the bag.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

internal class AggShieldRuleFunctionExecutor : IFunctionExecutor {

    override val name: String
        get() = "getAggShieldRules"
    override val description: String
        get() = Res.AggShieldRuleFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)
                .addResult(FunctionInfo.ResultItem("result", null, "json"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val properties = PropertyBag()
        // A missing cube workspace fails here, before any storage context is opened.
        if (cubeWorkspace == null)
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val builder = it.cubeBuilder
            val json = JsonHelper.mapper.writeValueAsString(builder.aggShieldRules)
            properties["result"] = json
        }
        return properties
    }
}
