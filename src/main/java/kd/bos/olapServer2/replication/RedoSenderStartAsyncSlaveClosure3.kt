/*
 * Runs as a function object that streams one redo file to one slave's data channel for as long as
 * the slave reports ready. If anything is thrown, it records an error health report and log entry,
 * clears the slave's async thread reference and closes the slave through the sender. The
 * transferred file is closed whichever way the loop ends.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.tools.getCurrentTime

internal class RedoSenderStartAsyncSlaveClosure3(val slave: SlaveNode, private val transferFile: TransferredRedoFile, private val receiver: RedoSender) : () -> Unit {
    override fun invoke() {
        try {
            while (slave.ready) {
                // When transferTo returns false, the loop pauses 100 ms before retrying instead of
                // spinning.
                if (!transferFile.transferTo(slave.dataChannel!!))
                    Thread.sleep(100)
            }
        } catch (ex: Throwable) {
            // Both the health report and the log entry depend on error logging being enabled, but
            // the slave is closed either way.
            if (receiver.logger.isErrorEnabled) {
                val msg = "异步发送出现异常。"
                receiver.logger.olapWorkspace.healthReports.commit(
                        HealthReport(
                                "${receiver.logger.status.get().name}-ReplicationError-${getCurrentTime()}",
                                null,
                                "${receiver.logger.status.get().name}-ReplicationError: $msg",
                                HealthReportLevel.Error,
                                PrivilegeType.None.code
                        )
                )
                OlapLogger.logger.error(msg, ex)
            }
            //exception should treat as close
            slave.asyThread = null
            receiver.closeSlave(slave)
        } finally {
            transferFile.close()
        }
    }
}
