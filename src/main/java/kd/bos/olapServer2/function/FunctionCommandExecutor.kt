/*
 * Runs one function command by looking up the executor registered under the command's name in the
 * workspace functions. It passes that executor the command's parameters and both workspaces, and
 * returns its property bag as is. The cube workspace may be null; each executor decides whether
 * that is allowed.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class FunctionCommandExecutor(
    private val command: FunctionCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace?
) {
    fun execute(): ImmutablePropertyBag {
        val functionModel = olapWorkspace.functions[command.name]
        val parameters: ImmutablePropertyBag = command.parameters
        return functionModel.execute(olapWorkspace, cubeWorkspace, parameters)
    }
}
