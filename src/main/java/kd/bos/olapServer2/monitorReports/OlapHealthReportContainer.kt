/*
 * Routes a health report to the workspace-level container when it names no cube, and to that
 * cube's workspace container otherwise. Removal by tag and listing visit the workspace-level
 * container plus each workspace in loadedWorkspaces, locking one container at a time, so the
 * combined list is not taken atomically.
 */
package kd.bos.olapServer2.monitorReports

import kd.bos.olapServer2.storages.OlapWorkspace

class OlapHealthReportContainer(private val olapWorkspace: OlapWorkspace) {

    fun commit(healthReport: HealthReport) {
        val cubeName = healthReport.cube
        if (cubeName == null) olapWorkspace.healthReports.commit(healthReport)
        else olapWorkspace.getCubeWorkspace(cubeName).healthReports.commit(healthReport)
    }

    fun solveById(id: String, cubeName: String?) {
        if (cubeName == null) olapWorkspace.healthReports.solveById(id)
        else olapWorkspace.getCubeWorkspace(cubeName).healthReports.solveById(id)
    }

    fun solveByTag(tag: String) {
        olapWorkspace.healthReports.solveByTag(tag)
        for (workspace in olapWorkspace.loadedWorkspaces)
            workspace.healthReports.solveByTag(tag)
    }

    /**
     * Workspace-level reports come first, then those of each loaded workspace.
     */
    fun getReports(excludeTag: String): Array<PlainHealthReport> {
        val reports = arrayListOf<PlainHealthReport>()
        reports.addAll(olapWorkspace.healthReports.getReports(excludeTag))
        for (workspace in olapWorkspace.loadedWorkspaces)
            reports.addAll(workspace.healthReports.getReports(excludeTag))
        return reports.toTypedArray()
    }
}
