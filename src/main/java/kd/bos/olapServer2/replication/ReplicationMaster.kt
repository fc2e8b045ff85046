/*
 * Runs the master side of redo replication: pages merged into the redo buffer are sent to slaves
 * and, when disk writing is enabled, written to the redo file. Startup state comes from the
 * lsn.control file under rootPath, and close writes it back. start must run before pages are
 * synced, since it opens the redo file and replays redo before switching the workspace to Master.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.Res

class ReplicationMaster(
    val rootPath: String,
    private val conf: ReplicationConf,
    private val context: ReplicationContext
) : IReplicationMaster {
    override fun tryMerge(local: ByteBuffer): Long = this.redoBuffer.tryMerge(local)

    private val logger by lazy { context.workspace.logger }

    private val controlFileName = Paths.get(rootPath, "lsn.control").toString()
    /**
     * An absent control file means a fresh start with both LSNs at 0.
     */
    private var controlConfig: ControlConfig =
        if (fileSafeConstructor(this.controlFileName).exists()) ControlConfig.readControlConfig(this.controlFileName)
        else ControlConfig(0, 0)
    private val masterLSNContext = MasterLSNContext(controlConfig.recoveryEndLSN)
    private val ackTimeStat: TimeStatQueue? =
        if (conf._node.enableStat) TimeStatQueue(masterLSNContext.currentPage) else null

    private val redoSender: RedoSender = RedoSender(
        conf, masterLSNContext, context,
        ackTimeStat)
    /**
     * For each synced page, it sends the page to the slaves first, then optionally writes it to
     * disk and advances nextWritePage by one page; file!! relies on start having opened the file.
     */
    private val redoBuffer: RedoBuffer = RedoBuffer(masterLSNContext, sync = {
        redoSender.sync(it)
        if (conf._master.enableWriteDisk) {
            this.file!!.writePage(it)
            masterLSNContext.nextWritePage = LSNUtil.nextPageLSN(masterLSNContext.nextWritePage)
        }
    })

    private var file: WritedRedoFile? = null

    fun getStatus() = this.context.workspace.status

    override fun syncSlaves(syncPoint: Long) {
        redoBuffer.forceSync(syncPoint)
        var count = 0
        val maxCount = 1000
        // Polls every 10 ms; after 1001 polls without the slaves acknowledging syncPoint (about
        // ten seconds), it logs and throws.
        while (masterLSNContext.lastACKLSN < syncPoint) {
            Thread.sleep(10)
            ++count
            if (count > maxCount) {
                logger.warn { "slave ACK返回超时,masterLSNContext.lastACKLSN=${masterLSNContext.lastACKLSN}, syncPoint= $syncPoint" }
                throw Res.getRuntimeException(Res.ReplicationMasterException_1)
            }
        }
    }

    override fun start() {
        try {
            file = if (conf._master.enableWriteDisk)
                WritedRedoFile(conf._node.redoPath, masterLSNContext, conf._node.redoKeepSegments)
            else null
            OlapRecovery.replayRedo(context.workspace, controlConfig, this.conf._node.redoPath)
            this.context.workspace.switchStatus(ReplicationStatus.Master)
        } catch (e: Exception) {
            logger.error(e) { "ReplicationMaster start failed." }
            this.context.workspace.switchStatus(ReplicationStatus.Unavailable)
            close()
            throw e
        }
        redoSender.start()
    }

    fun totalBackup() = OlapBackup(conf).totalBackup(context.workspace.olapWorkspace, masterLSNContext.currentPage)

    fun hotTotalBackup() {
        OlapBackup(conf).hotTotalBackup(rootPath, masterLSNContext.currentPage)
    }

    override fun incrementBackup() = OlapBackup(conf).incrementBackup(masterLSNContext.currentPage)

    override fun close() {
        this.redoBuffer.close()
        redoSender.close()
        OlapLogger.info { "关闭${redoSender::class.java.simpleName}成功" }
        this.file?.close()
        // Both LSNs are saved as nextWritePage, so the next start's MasterLSNContext begins at
        // nextWritePage.
        ControlConfig(masterLSNContext.nextWritePage, masterLSNContext.nextWritePage).save(controlFileName)
    }

    override fun getDisplayInfo(): HashMap<String, Any> {
        val editPage = masterLSNContext.currentPage
        // The last written page is the one before nextWritePage.
        val writedLsn = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
        val ackedLsn = masterLSNContext.lastACKLSN
        val timeStat = ackTimeStat?.getTimeStat()
        val data = HashMap<String, Any>()
        // Each entry pairs a display label with its value.
        data["editPage"] = Pair("当前编辑页LSN", editPage)
        data["writedLsn"] = Pair("已写盘页LSN", writedLsn)
        data["ackedLsn"] = Pair("Slave已确认接收LSN", ackedLsn)
        data["slaveNum"] = Pair("已接入Slave结点", redoSender.getReadySlaves())
        data["timeStat"] = Pair("RTT传输延迟跟踪曲线", timeStat)
        return data
    }
}
