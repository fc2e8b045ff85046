/*
 * Holds one OLAP workspace's replication role as a master, slave or none node behind an atomically
 * swapped proxy, plus a replication status kept apart from that node. The companion's init reads
 * the replication config to choose the starting node, and the constructor links the node's context
 * back to this object so switch threads can reach it. Each status change also swaps the
 * status-based access strategy on the workspace, so permitted actions follow the status. Role
 * switches run on a background thread recorded in _switchThread, and close joins that thread
 * before shutting the current node down.
 */
package kd.bos.olapServer2.server

import java.io.Closeable
import java.io.OutputStream
import java.net.NetworkInterface
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kd.bos.olapServer2.backup.BackupCommandExecutor
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.OlapReplicationMasterPlugin
import kd.bos.olapServer2.replication.ReplicationConf
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.replication.ReplicationSlave
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.security.IAccessStrategy
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.security.StatusAccessStrategy
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.getCurrentTime

/**
 * The private constructor takes the proxy already built, so the node can be chosen before this
 * object exists.
 */
class ReplicationWorkspace private constructor(private val _currentNode: AtomicReference<ReplicationNodeProxy?>, internal val olapWorkspace: OlapWorkspace)
    : Closeable {

    /**
     * Status starts Unavailable and is changed only through switchStatus, compareAndSetStatus or
     * close, each of which also refreshes the access strategy.
     */
    private val _status: AtomicReference<ReplicationStatus> = AtomicReference(ReplicationStatus.Unavailable)
    /**
     * The one StatusAccessStrategy this class last added, kept so the next update can remove it
     * before adding a new one instead of stacking them.
     */
    private var _statusStrategy: IAccessStrategy? = null
    /**
     * Set by a switch thread to itself, so close can wait for a switch in progress.
     */
    private val _switchThread: AtomicReference<Thread?> = AtomicReference(null)
    constructor(olapWorkspace: OlapWorkspace, context: ReplicationContext = ReplicationContext.emptyContext)
            : this(AtomicReference(ReplicationWorkspace.init(olapWorkspace, context)), olapWorkspace) {
        // This back-link is what lets the switch threads' failure handlers reach this workspace
        // through currentNode.context.workspace.
        this.currentNode.context._workspace.set(this)
        // the master-side replication plugin is registered regardless of the node type
        olapWorkspace.plugins.getOrCreate(OlapReplicationMasterPlugin.olapReplicationPluginKey) {
            OlapReplicationMasterPlugin(it, currentNode.context)
        }
    }

    internal val logger: OlapLogger = OlapLogger(olapWorkspace, _status)

    /**
     * Asserts non-null, so reading it after close, which clears the reference, throws.
     */
    val currentNode: ReplicationNodeProxy
        get() {
            return _currentNode.get()!!
        }
    val status: ReplicationStatus
        get() {
            return _status.get()
        }

    /**
     * Tests the node's type, not the status, so both can disagree, for example when a switch
     * failed and the status became Unavailable.
     */
    fun isMaster(): Boolean {
        return this.currentNode.value is ReplicationMaster
    }

    fun switchStatus(value: ReplicationStatus) {
        _status.set(value)
        updateAccessStrategies(value)
    }

    /**
     * Builds a new proxy with the same conf and context around a different node, leaving the old
     * proxy unchanged.
     */
    fun ReplicationNodeProxy.switch(newNode: IReplicationNode): ReplicationNodeProxy {
        return ReplicationNodeProxy(this.conf, newNode, this.context)
    }

    fun canSwitch(): Boolean {
        return olapWorkspace.isFree()
    }

    fun updateAccessStrategies(value: ReplicationStatus) {
        val currentStatusStrategy = _statusStrategy
        if (currentStatusStrategy != null) {
            olapWorkspace.accessStrategies.remove(currentStatusStrategy)
        }
        val newStatusStrategy = StatusAccessStrategy(value)
        _statusStrategy = newStatusStrategy
        olapWorkspace.accessStrategies.add(newStatusStrategy)
    }

    /**
     * The access strategy is replaced only when the swap succeeds, so a lost race leaves the
     * strategies matching the status that stayed.
     */
    fun compareAndSetStatus(expect: ReplicationStatus, update: ReplicationStatus): Boolean {
        val ret = _status.compareAndSet(expect, update)
        if (ret) {
            updateAccessStrategies(update)
        }
        return ret
    }

    /**
     * The action is checked against the workspace-level strategies first, then against the cube's
     * own strategies when a cube workspace is given.
     */
    internal fun verify(cubeWorkspace: CubeWorkspace?, action: OlapActions) {
        olapWorkspace.accessStrategies.verify(action)
        cubeWorkspace?.accessStrategies?.verify(action)
    }

    /**
     * The workspace must be free at every one of 300 checks spaced 10 ms apart, about 3 seconds in
     * all; a single busy check throws at once, and returning means the whole window stayed free.
     */
    fun checkCanTotalBackup() {
        var tryTime = 300
        while (tryTime > 0) {
            if (!olapWorkspace.isFree()) {
                throw Res.getRuntimeException(Res.ReplicationMasterException_2)
            }
            tryTime--
            Thread.sleep(10)
        }
    }

    fun isVip(): Boolean {
        // true when the configured VIP is bound to one of the local network interfaces
        val vip = currentNode.conf._node.vip
        // Host addresses are compared as strings, so the configured VIP must be written in the
        // same form hostAddress returns; the first match ends the search.
        val e = NetworkInterface.getNetworkInterfaces()
        while (e.hasMoreElements()) {
            var item = e.nextElement()
            item.interfaceAddresses.forEach {
                if (it.address.hostAddress == vip) {
                    if (this@ReplicationWorkspace.status == ReplicationStatus.Slave) {
                        if (OlapLogger.isInfoEnabled) {
                            OlapLogger.logger.info("VIP: ${it.address.hostAddress}, 状态：${this@ReplicationWorkspace.status}")
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * The cube workspace is looked up before the read section, and the permission check and the
     * backup both run while the read lock is held, with that lock handed to the executor.
     */
    fun timeBackup(backupCommandInfo: BackupCommandInfo, session: OlapSession, outputStream: OutputStream) {
        val cubeName = session.cubeName
        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        olapWorkspace.enterRead(cubeName) { _, lock ->
            this.verify(cubeWorkspace, OlapActions.ActionCubeBackup)
            val executor = BackupCommandExecutor(
                backupCommandInfo
                , cubeWorkspace, outputStream, lock, olapWorkspace.rootPath)
            executor.run()
        }
    }

    /**
     * When the workspace is busy nothing happens and no error is raised; only a slave node is
     * accepted, any other node type throws.
     */
    fun slaveToMaster() {
        val slave = currentNode.value
        if (slave is ReplicationSlave) {
            if (olapWorkspace.isFree()) {
                thread(name = "SlaveToMasterThread") {
                    _switchThread.set(Thread.currentThread())
                    // The slave is closed before the master starts, so if the start fails neither
                    // node is running.
                    slave.close()
                    val newMaster = ReplicationMaster(
                        olapWorkspace.rootPath,
                        currentNode.conf,
                        currentNode.context
                    )
                    try {
                        newMaster.start()
                        // The proxy is swapped only after start succeeds, so on failure
                        // currentNode still holds the closed slave.
                        _currentNode.set(currentNode.switch(newMaster))
                        if (OlapLogger.isInfoEnabled) {
                            OlapLogger.logger.info("Status switch Slave->Master success")
                        }
                    } catch (ex: Exception) {
                        val workspace = currentNode.context.workspace
                        workspace.logger.logError("从自动切换为主，失败", "ReplicationError")
                        newMaster.close()
                        // Marks the node Unavailable, which also swaps the access strategy to
                        // match.
                        workspace.switchStatus(ReplicationStatus.Unavailable)
                        workspace.logger.logWarn("Status switch Slave->Master failed", "ReplicationWarn")
                    }
                }
            }

        } else {
            throw NotSupportedException("not support slaveToMaster,currentNode server is ${this.status}")
        }
    }

    /**
     * Same shape as slaveToMaster, but the start is retried because the new slave may have to wait
     * for a master elsewhere.
     */
    fun masterToSlave() {
        val masterNode = _currentNode.get()!!.value
        if (masterNode is ReplicationMaster) {
            if (olapWorkspace.isFree()) {
                thread(name = "MaterToSlaveThread") {
                    _switchThread.set(Thread.currentThread())
                    masterNode.close()
                    val newSlave = ReplicationSlave(olapWorkspace, currentNode.conf, currentNode.context)
                    // The same slave instance is started up to 10 times with a 1-second pause
                    // after each failure, about 10 seconds before giving up.
                    for (i in 1..10) {
                        try {
                            newSlave.start()
                            _currentNode.set(currentNode.switch(newSlave))
                            if (OlapLogger.isInfoEnabled) {
                                OlapLogger.logger.info("Status switch Master->Slave success")
                            }
                            break
                        } catch (ex: Exception) {
                            Thread.sleep(1000)
                            val workspace = currentNode.context.workspace
                            workspace.logger.logWarn("第${i}次尝试连接新MASTER，失败", "ReplicationWarn")
                            // Only the tenth failure closes the slave and marks the status
                            // Unavailable; earlier failures only log a warning and retry.
                            if (i == 10) {
                                workspace.logger.logWarn("主自动切换为从，失败", "ReplicationWarn")
                                newSlave.close()
                                workspace.switchStatus(ReplicationStatus.Unavailable)
                                workspace.logger.logWarn("Status switch Master->Slave failed", "ReplicationWarn")
                            }
                        }
                    }
                }
            }

        } else {
            throw NotSupportedException("not support masterToSlave,currentNode server is ${this.status}")
        }
    }

    // commits a warning health report and writes the message to the log
    private fun OlapLogger.logWarn(message: String, reportType: String) {
        if (this.isWarnEnabled) {
            // The id joins the status name, the report type and the current time, for example
            // Slave-ReplicationWarn- followed by the time.
            val reportId = "${this.status.get().name}-$reportType-${getCurrentTime()}"
            val report = HealthReport(reportId, null, "${this.status.get().name}-$reportType: $message",
                HealthReportLevel.Warning, PrivilegeType.None.code)
            this.olapWorkspace.healthReports.commit(report)
            OlapLogger.logger.warn(message)
        }
    }

    // commits an error health report and writes the message to the log
    private fun OlapLogger.logError(message: String, reportType: String) {
        // Same as logWarn but at error level and gated on error logging.
        if (this.isErrorEnabled) {
            val reportId = "${this.status.get().name}-$reportType-${getCurrentTime()}"
            val report = HealthReport(reportId, null, "${this.status.get().name}-$reportType: $message",
                HealthReportLevel.Error, PrivilegeType.None.code)
            this.olapWorkspace.healthReports.commit(report)
            OlapLogger.logger.error(message)
        }
    }

    override fun close() {
        // Waiting here keeps a switch thread from replacing the node after it has been closed
        // below.
        _switchThread.get()?.join()
        _currentNode.get()?.close()
        switchStatus(ReplicationStatus.Unavailable)
        // Clearing both references makes later currentNode reads throw and lets a later close skip
        // the join and node close.
        _switchThread.set(null)
        _currentNode.set(null)
    }

    companion object {
        private fun init(olapWorkspace: OlapWorkspace, context: ReplicationContext): ReplicationNodeProxy {
            val confPath = context.confPath
            // The config file is always named replication.xml inside the context's confPath; with
            // no such file the node is None with a default conf.
            val confFile = Paths.get(confPath, "replication.xml").toFile()
            val proxy = if (confFile.exists()) {
                val conf = ReplicationConf.read(confFile)
                // Enabling both master and slave is rejected: the config is checked first, then an
                // error is thrown.
                if (conf._master.masterReplication && conf._slave.slaveReplication) {
                    conf.checkValid()
                    throw Res.getRuntimeException(Res.ReplicationManagerException_2)
                } else {
                    if (conf._master.masterReplication) {
                        conf.checkValid()
                        // Called only for the master and slave branches, after checkValid has
                        // passed.
                        context.md5fixed()
                        ReplicationNodeProxy(
                            conf
                            , ReplicationMaster(
                                olapWorkspace.rootPath
                                , conf
                                , context
                            ), context
                        )
                    } else if (conf._slave.slaveReplication) {
                        conf.checkValid()
                        context.md5fixed()
                        ReplicationNodeProxy(conf, ReplicationSlave(
                            olapWorkspace
                            , conf
                            , context
                        ), context)
                    } else {
                        // The file exists but enables neither role, so its conf is kept with a
                        // None node.
                        ReplicationNodeProxy(conf, ReplicationNone(context), context)
                    }
                }
            } else {
                ReplicationNodeProxy(ReplicationConf(), ReplicationNone(context), context)
            }
            return proxy
        }

        /**
         * Uses the default empty context, so the node type still comes from whatever
         * replication.xml init finds; the node is started before the workspace is returned.
         */
        fun createNoneWorkspace(tmpOlapWorkspace: OlapWorkspace): ReplicationWorkspace {
            val workspace = ReplicationWorkspace(tmpOlapWorkspace)
            workspace.currentNode.value.start()
            return workspace
        }

        fun createNoneWorkspace(tmpDatabase: String): ReplicationWorkspace {
            // The same path is used both to read the metadata and as the workspace's path.
            val workspace = ReplicationWorkspace(OlapWorkspace(OlapMetadata.ReadFrom(tmpDatabase),tmpDatabase))
            workspace.currentNode.value.start()
            return workspace
        }
    }
}
