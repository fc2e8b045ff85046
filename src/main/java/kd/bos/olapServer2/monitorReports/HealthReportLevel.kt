/*
 * Severity of a health report, from Error down to Information.
 */
package kd.bos.olapServer2.monitorReports

enum class HealthReportLevel {
    Error,
    Warning,
    Information
}
