/*
 * Implements the getHealthReport function, which collects health reports from the OLAP workspace
 * and from each workspace listed as loaded. It returns them together as one JSON array under the
 * key "reports". The optional "excludeTag" parameter is passed unchanged to every report source.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.monitorReports.PlainHealthReport
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class HealthReportFunctionExecutor : IFunctionExecutor {

    override val name: String = "getHealthReport"

    override val description: String
        get() = Res.HealthReportFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        parameters: ImmutablePropertyBag
    ): ImmutablePropertyBag {
        val excludeTag = parameters.get("excludeTag") as String? ?: ""

        val reports = ArrayList<PlainHealthReport>()

        // Server-level reports come first, followed by each loaded workspace's reports in the
        // iteration order of loadedWorkspaces.
        reports.addAll(olapWorkspace.healthReports.getReports(excludeTag))
        olapWorkspace.loadedWorkspaces.forEach { cubeWorkspace ->
            reports.addAll(cubeWorkspace.healthReports.getReports(excludeTag))
        }

        return PropertyBag().also {
            // The list is turned into an array so that it matches the Array<PlainHealthReport>
            // type that the writer is bound to.
            it["reports"] = JsonHelper.mapper.writerWithType(Array<PlainHealthReport>::class.java).writeValueAsString(reports.toTypedArray())
        }
    }

    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, true, false)
            .addResult(FunctionInfo.ResultItem("reports", null, "json"))
}
