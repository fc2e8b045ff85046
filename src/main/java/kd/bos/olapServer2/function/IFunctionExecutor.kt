/*
 * Contract for a named function: execute takes the OLAP workspace, an optional cube workspace and
 * parameters, and returns a bag of results.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

interface IFunctionExecutor {
    val name: String
    val description: String
    fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag
    val functionInfo: FunctionInfo
}
