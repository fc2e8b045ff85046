/*
 * Implements getNotExistMembers, which takes a dimension name and a JSON array of member names. It
 * returns, as a JSON array, the names that the cube's dimension does not contain. A cube workspace
 * is required, and a null-pointer exception is thrown when none is given.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class MemberInfoFunctionExecutor : IFunctionExecutor {
    override val name: String = "getNotExistMembers"

    override val description: String
        get() = Res.MemberInfoExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        if (cubeWorkspace == null) throw Res.getNullPointerException(Res.CubeWorkspaceNullException)

        val dimension = getDimension(parameters)
        val members = getMembers(parameters)

        val membersList =  cubeWorkspace.metadata.dimensions[dimension].members

        val bag = PropertyBag()

        // The order and duplicates of the request are kept: for members ["a","b","a"] where only
        // "b" exists, the result is ["a","a"].
        setResult(bag, members.filterNot { membersList.contains(it) })

        return bag
    }

    /**
     * Both parameters are declared as strings; members carries JSON text that getMembers parses.
     */
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false)
            .addParameter(
                FunctionInfo.ParameterItem(
                    "dimension", Res.MemberInfoExecutorParam_1, "string", true, false
                )
            )
            .addParameter(
                FunctionInfo.ParameterItem(
                    "members", Res.MemberInfoExecutorParam_2, "string", true, true
                )
            )
            .addResult(FunctionInfo.ResultItem("result", null, "json"))

    private fun getDimension(parameters: ImmutablePropertyBag): String {
        return parameters["dimension"]
    }

    private fun getMembers(parameters: ImmutablePropertyBag): Array<String> {
        // The members parameter must be a JSON string array such as ["x","y"], and readValue
        // throws on other JSON.
        return JsonHelper.mapper.readValue(parameters["members"], Array<String>::class.java)
    }

    private fun setResult(bag: PropertyBag, members: List<String>) {
        val mapper = JsonHelper.mapper
        bag["result"] = mapper.writeValueAsString(members)
    }
}
