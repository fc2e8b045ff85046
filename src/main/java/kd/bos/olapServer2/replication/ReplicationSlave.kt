/*
 * Runs this node as a replication slave that receives redo transaction logs and replays them into
 * the local workspace. The constructor restores the replay position and the received position from
 * lsn.control, or uses 0 and 0 when that file is missing. It puts them in a SlaveLSNContext that
 * the RedoReceiver and each ReplayCoordinator share. start() first pulls recovery files over HTTP
 * from nextReadPage, then starts the receiver, and starts replay only if the receiver thread is
 * alive. close() stops replay, then the receiver, and then writes both positions back to
 * lsn.control, so the next construction resumes from them.
 */
package kd.bos.olapServer2.replication

import java.net.HttpURLConnection
import java.net.URL
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.RecoveryFilesParser
import kd.bos.olapServer2.tools.getCurrentTime

/**
 * 主从架构中从节点的代表类, 用于接收redo事务日志，执行重做
 */
class ReplicationSlave(private val olapWorkspace: OlapWorkspace,
                       private val conf: ReplicationConf,
                       val context: ReplicationContext
) : IReplicationSlave {
    /**
     * Full path of lsn.control under the workspace root. It is read once during construction and
     * rewritten on every close().
     */
    private val controlFileName: String
    private var controlConfig: ControlConfig
    private val slaveContext: SlaveLSNContext
    /**
     * 重做延迟跟踪曲线
     */
    private val delayTimeStat: TimeStatQueue?
    /**
     * 事务日志接收服务
     */
    private val receiver: RedoReceiver
    /**
     * 事务日志重做Coordinator
     */
    private var coordinator: ReplayCoordinator? = null

    val current: ReplicationWorkspace
        get() = context.workspace

    val status: ReplicationStatus
        get() = context.workspace.status

    init {
        this.controlFileName = Paths.get(olapWorkspace.rootPath, "lsn.control").toString()
        // With no control file, both positions start at 0, so receiving and replay begin from LSN
        // 0.
        this.controlConfig = if (fileSafeConstructor(controlFileName).exists())
            ControlConfig.readControlConfig(controlFileName)
        else
            ControlConfig(0, 0)
        // The first saved value becomes nextReadPage and the second is passed to LSNContext.
        // close() saves nextReadPage and nextWritePage in that same order.
        this.slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN,
            controlConfig.recoveryEndLSN)

        // The delay curve exists only when the node's enableStat is set. Otherwise it stays null
        // and getDisplayInfo reports a null timeStat.
        this.delayTimeStat = if (this.conf._node.enableStat) TimeStatQueue(this.slaveContext.nextWritePage) else null
        this.receiver = RedoReceiver(conf, this.slaveContext, this.context, this.delayTimeStat)

    }
    // 全量备份索引, 备份期间暂停重做
    override fun totalBackup() {
        // Replay is stopped before the index is copied. The finally block always builds and starts
        // a new coordinator, even when the backup throws.
        stopReplay()
        try {
            val backup = OlapBackup(conf)
            backup.totalBackup(olapWorkspace, slaveContext.nextReadPage)
        } finally {
            startReplay()
        }
    }

    override fun incrementBackup() {
        val backup = OlapBackup(conf)
        // Unlike totalBackup, this runs while replay keeps going, and it is keyed by the received
        // position rather than the replayed one.
        backup.incrementBackup(slaveContext.nextWritePage)
    }

    /**
     * Each call builds a new coordinator and overwrites the field. The previous one must already
     * be closed through stopReplay, or its thread would keep running unreferenced.
     */
    private fun startReplay() {
        //启动事务日志重做线程
        this.coordinator = ReplayCoordinator(
            olapWorkspace,
            slaveContext,
            conf._node.redoPath,
            delayTimeStat,
            context.workspace.logger,
            false)
        coordinator?.start()
    }

    private fun stopReplay() {
        //关闭事务日志重做线程
        coordinator?.close()
        OlapLogger.info { "关闭" + coordinator?.javaClass?.simpleName + "成功" }
    }

    override fun start() {
        //获取主节点最新的recovery文件
        remoteGetRecoveryFiles(slaveContext.nextReadPage)
        // 开始接收redo事务日志重做线程
        try {
            // If recovery-file download failed, it was only logged, so the receiver is started
            // regardless.
            receiver.start()
        } catch (e: Exception) {
            // On a failed receiver start, close() stops replay and the receiver and saves the
            // current LSNs, then the exception is rethrown to the caller.
            close()
            throw e
        }

        // A receiver thread that is no longer alive means no logs will arrive, so replay is not
        // started and start() returns without an error.
        if (!receiver.isAlive) {
            OlapLogger.info { "receiver not alive" }
            return
        }
        startReplay()

    }

    /**
     * The order matters here: replay stops before the receiver, and the LSNs are saved last. That
     * way the saved nextReadPage and nextWritePage are the final values.
     */
    override fun close() {
        //关闭事务日志重做线程
        stopReplay()
        receiver.close()
        OlapLogger.info { "关闭" + receiver.javaClass.simpleName + "成功" }
        //持久化slave LSN map到文件
        ControlConfig(slaveContext.nextReadPage, slaveContext.nextWritePage)
            .save(controlFileName)
    }

    /**
     * 获取当前系统的详细信息
     */
    override fun getDisplayInfo(): HashMap<String, Any> {
        //已接收的最新页LSN
        val recvedLsn = LSNUtil.prePageLSN(slaveContext.nextWritePage)
        //当前重做的页LSN
        val replyPage = LSNUtil.prePageLSN(slaveContext.nextReadPage)
        //redo延迟跟踪数据
        val timeStat = if (this.delayTimeStat == null) null else this.delayTimeStat.getTimeStat()

        // Each entry is a pair of a display label and a value. The LSN values come from
        // LSNUtil.prePageLSN applied to the next write and next read page positions.
        val data = HashMap<String, Any>()
        data["recvedLsn"] = Pair<String, Any>("已接收页LSN", recvedLsn)
        data["replyPage"] = Pair<String, Any>("当前重做页LSN", replyPage)
        data["timeStat"] = Pair<String, Any?>("Redo重做延迟跟踪曲线", timeStat)

        return data
    }

    /**
     * 从主节点获取可恢复文件，先清空已有的可恢复文件，再用获取到的文件覆盖写入
     * @param startLsn 从该PageLSN之前的页可以被GC，需要从master重新获取
     */
    private fun remoteGetRecoveryFiles(startLsn: Long) {
        // Kept outside the try so the finally block can release the connection even when the
        // request fails.
        var conn: HttpURLConnection? = null
        try {
            val ipAddress = conf._slave.host + ":" + context.webPort
            conn = URL("http://$ipAddress/bos-olap-webserver/services/dbmanage/getRecoveryFilesByStartLsn")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "text/plain")
            conn.setRequestProperty("Accept-Encoding", "gzip,deflate")
            conn.setRequestProperty("ClientVersion", "2")

            // The start LSN and the proxy token travel as request headers. The POST has no body.
            conn.setRequestProperty("startLsn", java.lang.Long.toString(startLsn))
            val token = context.proxyToken
            conn.setRequestProperty("Authorization", token)

            // The parser reads the HTTP response stream and saves its contents under this path,
            // which is derived from the node's redoPath.
            val recoveryFilePath = RecoveryFiles.getOrCreatePath(conf._node.redoPath, true)

            val ins = conn.inputStream
            val parser = RecoveryFilesParser(ins, recoveryFilePath)
            parser.parseAndSave()
        } catch (ex: Exception) {
            val logger = context.workspace.logger
            if (logger.isErrorEnabled) {
                val time = getCurrentTime()
                val message = "remoteGetRecoveryFiles error."
                val e = HealthReport(
                    logger.status.get().toString() + "-ReplicationError-" + time,
                    null,
                    logger.status.get().toString() + "-ReplicationError: " + message,
                    HealthReportLevel.Error,
                    PrivilegeType.None.code)
                logger.olapWorkspace.healthReports.commit(e)
                OlapLogger.logger.error(message, ex)
            }
        } finally {
            if (conn != null) {
                // The input stream is closed only after a 200 response. disconnect() runs in
                // either case.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream?.close()
                }
                conn.disconnect()
            }
        }
    }
}
