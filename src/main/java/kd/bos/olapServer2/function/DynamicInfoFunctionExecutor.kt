/*
 * Reports whether dynamic calculation is enabled, as the string form of the shared
 * dynamicCalcEnabled value under "isEnable".
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class DynamicInfoFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "isEnableDynamic"
    override val description: String
        get() = Res.DynamicInfoFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val properties = PropertyBag()
        // The value is read on each call rather than cached here. Neither workspace nor the
        // parameters affect it.
        properties["isEnable"] = dynamicCalcEnabled.toString()
        return properties
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false)
                .addResult(FunctionInfo.ResultItem("isEnable", null, "bool"))
}
