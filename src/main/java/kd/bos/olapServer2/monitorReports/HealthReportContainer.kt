/*
 * Holds health reports by id and keeps an AccessStrategyCollection in step, registering each
 * report while it is held and removing it when it is replaced or solved. Every method locks the
 * container, so the map and the collection change together.
 */
package kd.bos.olapServer2.monitorReports

import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.security.IAccessStrategy

class HealthReportContainer(private val accessStrategy: AccessStrategyCollection) {
    private val _reports: HashMap<String, HealthReport> = HashMap()

    @Synchronized
    fun commit(report: HealthReport) {
        val reportKey = report.id
        // The same id replaces the old report; removing before adding keeps a re-committed object
        // registered.
        val oldReport = _reports.put(reportKey, report)
        if (oldReport != null) {
            accessStrategy.remove(oldReport)
        }
        accessStrategy.add(report)
    }

    @Synchronized
    fun solveById(reportId: String) {
        val oldReport = _reports.remove(reportId)
        if (oldReport != null) {
            accessStrategy.remove(oldReport)
        }
    }

    @Synchronized
    fun solveByTag(tag: String) {
        // Removing through the values view drops the map entries; reports with null tags never
        // match.
        _reports.values.removeIf { report ->
            val removeIt = report.tags?.contains(tag) ?: false
            if (removeIt) {
                accessStrategy.remove(report)
            }
            removeIt
        }
    }

    @Synchronized
    fun getReports(excludeTag: String): Array<PlainHealthReport> {
        return if (excludeTag.isEmpty())
            _reports.values.toTypedArray<PlainHealthReport>()
        else
            _reports.values.filter { !(it.tags?.contains(excludeTag) ?: false) }.toTypedArray<PlainHealthReport>()
    }
}
