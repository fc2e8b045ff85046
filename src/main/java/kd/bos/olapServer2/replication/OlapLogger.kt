/*
 * Sends replication log messages to the SLF4J logger named "ReplicationLog", and for warnings and
 * errors also commits a health report to the workspace. Each report carries the current
 * replication status name in its id and message. The message lambdas are inline and run only when
 * the matching log level is enabled, so no text is built for disabled levels.
 */
package kd.bos.olapServer2.replication

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.getCurrentTime

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class OlapLogger(val olapWorkspace: OlapWorkspace, val status: AtomicReference<ReplicationStatus>) {
    companion object {
        @JvmField
        val logger: Logger = LoggerFactory.getLogger("ReplicationLog")

        val isInfoEnabled get() = logger.isInfoEnabled

        /**
         * Info messages go only to the log and never produce a health report.
         */
        inline fun info(infoFunc: () -> String) {
            if (isInfoEnabled)
            {
                logger.info(infoFunc())
            }
        }
    }

    inline val isWarnEnabled get() = logger.isWarnEnabled

    inline fun warn(info: () -> String) {
        if (isWarnEnabled) {
            val message = info()
            // The id joins the status name, the kind and the current time; for a status named X
            // this gives "X-ReplicationWarn-" followed by the time.
            val id = "${status.get().name}-ReplicationWarn-${getCurrentTime()}"
            val report = HealthReport(id, null,
                    message = "${status.get().name}-ReplicationWarn: $message",
                    level = HealthReportLevel.Warning,
                    forbidPrivilege = PrivilegeType.None.code)
            // The report is committed before the log line is written, so it reaches the workspace
            // health reports whatever the logger's appenders do.
            olapWorkspace.healthReports.commit(report)
            logger.warn(info())
        }
    }

    inline val isErrorEnabled get() = logger.isErrorEnabled

    /**
     * When t is given it is passed to the logger with the message, so the stack trace is logged as
     * well.
     */
    inline fun error(t: Throwable? = null, info: () -> String) {
        if (isErrorEnabled) {
            val message = info()
            val id = "${status.get().name}-ReplicationError-${getCurrentTime()}"
            val report = HealthReport(id, null,
                    message = "${status.get().name}-ReplicationError: $message",
                    level = HealthReportLevel.Error,
                    forbidPrivilege = PrivilegeType.None.code)
            olapWorkspace.healthReports.commit(report)
            if (t == null)
                logger.error(message)
            else logger.error(message, t)
        }
    }
}
