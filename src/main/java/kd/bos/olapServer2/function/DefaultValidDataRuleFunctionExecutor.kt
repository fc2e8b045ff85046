/*
 * Returns the cube's valid-data rules as a JSON string under "result". It follows the same steps
 * as the aggregation-shield executor. A cube workspace is required, and a writer context on the
 * metadata storage is opened only to reach the cube builder. Use closes that context after
 * serialization.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

internal class DefaultValidDataRuleFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getValidDataRules"
    override val description: String
        get() = Res.DefaultValidDataRuleFunctionExecutorDescription
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)
                .addResult(FunctionInfo.ResultItem("result", null, "json"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val properties = PropertyBag()
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val builder = it.cubeBuilder
            val rules = builder.validDataRules
            // The rules are first converted with the cube's current metadata, and that converted
            // collection is serialized rather than the rule objects themselves.
            val json = JsonHelper.mapper.writeValueAsString(rules.toJsonCollection(cubeWorkspace.metadata))
            properties["result"] = json
        }
        return properties
    }
}
