/*
 * Exposes an OLAP store rooted at one directory through a single class. Metadata read from
 * rootPath is loaded into an OlapWorkspace, which a ReplicationWorkspace wraps to handle node
 * role, backup and recovery, and client requests are forwarded to command executors and closures.
 * Query, write and compute calls all go through executeCommand. It picks the regular or sandbox
 * workspace from the session, checks access strategies and binds a fresh CommandContext to the
 * session and to OlapContext for the length of the call. Metadata updates, backups and recovery
 * each take their own path, and close() shuts down both workspace fields.
 */
package kd.bos.olapServer2.server

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream

import kd.bos.olapServer2.backup.BackupCommandExecutor
import kd.bos.olapServer2.backup.RecoveryCommandExecutor
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.function.FunctionCommandExecutor
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.sandboxs.MetadataSandboxCommandExecutor
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.monitorReports.OlapHealthReportContainer
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.BackupUtil
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.OlapBackupCommandExecutor
import kd.bos.olapServer2.replication.OlapLogger
import kd.bos.olapServer2.replication.OlapRecoveryCommandExecutor
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.replication.TimeCubeBackupCommandExecutor
import kd.bos.olapServer2.security.OlapActions
import kd.bos.olapServer2.security.PrivilegeType
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.tools.getCurrentTime
import kd.bos.olapServer2.transactions.ITransaction

/**
 * The server owns both workspaces for its whole life and must be closed to release them. The GC
 * flag and period only matter while the OLAP workspace is being built.
 */
class OlapServer(
    private val rootPath: String,
    startGC: Boolean = false,
    gcTimePeriod: Long = -1,
    replicationContext: ReplicationContext
) : Closeable {

    /**
     * Builds a server with ReplicationContext.emptyContext, so callers without replication
     * settings can still construct one.
     */
    constructor(
        rootPath: String,
        startGC: Boolean = false,
        gcTimePeriod: Long = -1
    ) : this(rootPath, startGC, gcTimePeriod, ReplicationContext.emptyContext)

    /**@suppress */
    internal val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(rootPath), rootPath).apply {
        // GC is started only when startGC is true, and gcTimePeriod is passed through unchanged.
        if (startGC)
            this.startGC(gcTimePeriod)
    }
    /**@suppress */
    internal val replicationWorkspace = ReplicationWorkspace(
        olapWorkspace,
        replicationContext
    )
    /**
     * 多维库健康度报告容器，查看多维库状态
     */
    val healthReports = OlapHealthReportContainer(olapWorkspace)

    /**
     * 获取当前节点的代理Token
     */
    val proxyToken: String get() {
        return replicationWorkspace.currentNode.context.proxyToken
    }

    /**
     * 当前多维库节点是否为ReplicationNone
     */
    val isNoneNode: Boolean get() {
        return replicationWorkspace.currentNode.value is ReplicationNone
    }

    /**
     * 获取当前多维库节点
     */
    fun currentNode(): IReplicationNode {
        return replicationWorkspace.currentNode.value
    }

    /**
     * 启动当前多维库节点
     */
    fun start() {
        replicationWorkspace.currentNode.value.start()
    }

    /**
     * 备份多维库
     * @param backupType 备份类型
     * @param isReport 当备份多维库失败时，是否生成健康度报告.true为生成，false为不生成，默认为false
     */
    fun backupOlap(backupType: BackupType, isReport: Boolean = false) {
        // Any exception from the backup run is rethrown after the optional report, so the caller
        // sees the failure whatever isReport is.
        try {
            OlapBackupCommandExecutor(replicationWorkspace, backupType).run()
        } catch (ex: Exception) {
            if (isReport) {
                val logger =
                    replicationWorkspace.logger
                // A health report is built only when error logging is enabled on the replication
                // logger, even if isReport is true.
                if (logger.isErrorEnabled) {
                    val message = "备份多维库异常."
                    // The id joins the current replication status name, the fixed text
                    // "-ReplicationError-" and the current time, which keeps reports from repeated
                    // failures distinct.
                    val id =
                        "${(logger.status.get() as ReplicationStatus).name}-ReplicationError-${getCurrentTime()}"
                    val report = HealthReport(
                        id,
                        null,
                        "${(logger.status.get() as ReplicationStatus).name}-ReplicationError: $message",
                        HealthReportLevel.Error,
                        PrivilegeType.None.code
                    )
                    // The report goes into the health container of the logger's own OLAP workspace
                    // before the error is logged.
                    logger.olapWorkspace.healthReports.commit(report)
                    if (ex == null) {
                        OlapLogger.logger.error(message)
                    } else {
                        OlapLogger.logger.error(message, ex)
                    }
                }
            }
            throw ex
        }
    }

    /**
     * 恢复多维库
     * @param backupFileDirPath 备份文件路径
     */
    fun recoveryOlap(backupFileDirPath: String) {
        OlapRecoveryCommandExecutor(replicationWorkspace, backupFileDirPath).run()
    }

    /**
     * 查看备份记录
     */
    val backupRecords: List<String> get() {
        val backupPath = replicationWorkspace.currentNode.conf._node.backupPath
        // An empty backupPath means no backup location is configured, so an empty list is returned
        // without creating a BackupUtil.
        if (backupPath.isEmpty()) {
            return emptyList()
        }
        val backupUtil = BackupUtil(backupPath, false)
        return backupUtil.getBackupRecords()
    }

    /**
     * 查看节点主备状态信息
     */
    val replicationDisplayInfo: HashMap<String, Any> get() {
        return replicationWorkspace.currentNode.value.getDisplayInfo()
    }

    /**
     * 从备库切换到主库
     */
    fun slaveToMaster() {
        replicationWorkspace.slaveToMaster()
    }

    /**
     * 获取WAL日志路径
     */
    val redoPath: String
        get() {
            // Reading redoPath on a ReplicationNone node throws NotSupportedException, so callers
            // such as cleanRecoveryTmpFiles must expect that.
            val currentNode = replicationWorkspace.currentNode
            if (currentNode.value is ReplicationNone) {
                throw NotSupportedException("None node can't get redoPath")
            }
            return replicationWorkspace.currentNode.conf._node.redoPath
        }

    /**
     * The server-wide strategies are always checked. The cube-level strategies are checked only
     * when a cube workspace is given, so passing null limits the check to the server level.
     */
    private fun verify(cubeWorkspace: CubeWorkspace?, action: OlapActions) {
        olapWorkspace.accessStrategies.verify(action)
        cubeWorkspace?.accessStrategies?.verify(action)
    }

    /**
     * 备份
     * @param backupCommandInfo 备份信息
     * @param session Olap会话
     * @param outputStream 备份文件输出流
     */
    fun backup(backupCommandInfo: BackupCommandInfo, session: OlapSession, outputStream: OutputStream) {
        // Sandbox sessions are rejected here with IllegalArgumentException before any lock is
        // taken.
        require(session.sandBoxIdentity == null)
        val cubeName = session.cubeName
        // The executor runs inside the read callback and receives its lock, so the backup stream
        // is written while that read access is held.
        olapWorkspace.enterRead(cubeName) { cubeWorkspace, lock ->
            verify(cubeWorkspace, OlapActions.ActionCubeBackup)
            val executor = BackupCommandExecutor(backupCommandInfo, cubeWorkspace, outputStream, lock, rootPath)
            executor.run()
        }
    }

    /**
     * 备份
     * @param backupCommandInfo 备份信息
     * @param session Olap会话
     * @param outputStream 备份文件输出流
     */
    fun timeBackup(backupCommandInfo: TimeBackupCommandInfo,session: OlapSession, outputStream: OutputStream) {
        // Unlike backup, this path does not look at sandBoxIdentity, and the executor receives the
        // replication workspace rather than a cube workspace.
        val cubeName = session.cubeName
        val executor = TimeCubeBackupCommandExecutor(replicationWorkspace, cubeName,backupCommandInfo, outputStream)
        executor.run()
    }

    /**
     * 恢复
     * @param command 恢复信息
     * @param session Olap会话
     * @param webInputStream 备份文件输入流
     * @param fileName 备份文件名
     */
    fun recovery(command: RecoveryCommandInfo, session: OlapSession, webInputStream: InputStream, fileName: String? = null) {
        require(session.sandBoxIdentity == null)
        // The target cube comes from the command, not from the session. The access check passes no
        // cube workspace, so only the server-wide strategies apply.
        val cubeName = command.cubeName
        verify(null, OlapActions.ActionCubeRecovery)
        // A new id from assignNextId is handed to every recovery run, and fileName may be null
        // when the caller gives none.
        RecoveryCommandExecutor(
            olapWorkspace,
            command,
            cubeName,
            rootPath,
            webInputStream,
            olapWorkspace.assignNextId(),
            fileName
        ).run()
    }

    /**
     * 查询
     * @param selectCommand 查询信息
     * @param session Olap会话
     */
    fun query(selectCommand: SelectCommandInfo, session: OlapSession): String =
        executeCommand(session, OlapActions.ActionQuery, OlapServerQueryClosure(selectCommand, this))

    /**
     * 查询
     * @param selectCommand 查询信息
     * @param session Olap会话
     * @param outStream 结果集输出流
     */
    fun queryStream(selectCommand: SelectCommandInfo, session: OlapSession, outStream: OutputStream) {
        executeCommand(
            session,
            OlapActions.ActionQuery,
            OlapServerQueryStreamClosure(selectCommand, this, outStream)
        )
    }

    /**
     * 查询
     * @param selectCommand 查询信息
     * @param session Olap会话
     * @param consumer 消费Olap查询在每一行的结果
     */
    fun query(selectCommand: SelectCommandInfo, session: OlapSession, consumer: (Array<out Any?>)->Unit) {
        executeCommand(
            session,
            OlapActions.ActionQuery,
            OlapServerQueryClosure2(selectCommand, this, consumer)
        )
    }

    /**
     * 运行Olap函数
     * @param functionCommandInfo Olap函数信息
     * @param session Olap会话
     */
    fun executeFunction(functionCommandInfo: FunctionCommandInfo, session: OlapSession): ImmutablePropertyBag {
        var cubeWorkspace: CubeWorkspace? = null
        val cubeName = session.cubeName
        // An empty cube name leaves cubeWorkspace null, so the function executor runs against the
        // whole OLAP workspace with no cube.
        if(cubeName.isNotEmpty()){
            cubeWorkspace = if(session.sandBoxIdentity == null){
                olapWorkspace.getCubeWorkspace(cubeName)
            }else{
                olapWorkspace.getSandboxWorkspace(cubeName, session.sandBoxIdentity)
            }
        }
        val executor = FunctionCommandExecutor(functionCommandInfo, olapWorkspace, cubeWorkspace)
        return executor.execute()
    }

    /**
     * 将文件流写入Olap
     * @param saveInfo 写入信息
     * @param reader 数据文件Reader
     * @param session Olap会话
     */
    fun write(saveInfo: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        executeCommand(session, OlapActions.ActionWrite, OlapServerWriteClosure(saveInfo, reader))
    }

    /**
     * 将数据行迭代器写入Olap
     * @param saveInfo 写入信息
     * @param dataValuesList 要写入的数据行
     * @param session Olap会话
     */
    fun write(saveInfo: SaveCommandInfo, dataValuesList: Iterator<Array<Any?>>, session: OlapSession) {
        executeCommand(session, OlapActions.ActionWrite, OlapServerWriteClosure2(saveInfo, dataValuesList))
    }

    /**
     * 运行一条脚本
     * @param computingCommand 脚本
     * @param session Olap会话
     */
    fun computing(computingCommand: ComputingCommandInfo, session: OlapSession) {
        executeCommand(session, OlapActions.ActionCompute, OlapServerComputingClosure(computingCommand, this))
    }

    /**
     * The context is attached to the session before it is pushed. The finally block marks the end
     * state and pops the context even when the block throws, so OlapContext stays balanced.
     */
    private inline fun <R> withCommandContext(session: OlapSession, block: (CommandContext)->R): R{
        val context = CommandContext()
        session.context = context
        return try{
            OlapContext.push(context)
            block(context)
        }finally{
            context.setEndState()
            OlapContext.pop(context)
        }
    }

    /**
     * All three query overloads, both write overloads and computing share this path. The closure
     * receives whichever workspace the session selects plus the active CommandContext, and its
     * result is returned as is.
     */
    private fun <R> executeCommand(
        session: OlapSession,
        actionCode: OlapActions,
        action: (CubeWorkspace, CommandContext) -> R
    ) : R{
        // With no sandbox identity, the cube's read entry is used and the given actionCode is
        // verified against both server and cube strategies.
        return if(session.sandBoxIdentity == null){
            olapWorkspace.enterRead(session.cubeName) {cubeWorkspace ->
                verify(cubeWorkspace, actionCode)
                withCommandContext(session) {
                    action(cubeWorkspace, it)
                }
            }
        }else{
            olapWorkspace.enterSandbox(session.cubeName, session.sandBoxIdentity) {sandboxWorkspace ->
                olapWorkspace.accessStrategies.verify(OlapActions.ActionQuery)
                withCommandContext(session) {
                    action(sandboxWorkspace, it)
                }
            }
        }
    }

    /**
     * 更新Olap元数据
     * @param metadataCommand 元数据变更操作信息
     * @param session Olap会话
     */
    fun updateMetadata(metadataCommand: MetadataCommandInfo, session: OlapSession) {
        val cubeName = session.cubeName
        if(session.sandBoxIdentity == null){
            // tryGet lets this check run even when the cube does not exist yet, as in cube
            // creation. In that case only server-wide strategies are checked.
            this.verify(olapWorkspace.tryGet(cubeName), OlapActions.ActionMetadataUpdate)
            val context = CommandContext()
            session.context = context
            var tran: ITransaction? = null
            try {
                // Cube creation runs without enterWrite, because the cube workspace exists only
                // after CubeCreateMetadataCommand has executed.
                if (metadataCommand.metadataType == MetadataTypes.Cube
                    && metadataCommand.action == CommandTypes.create) {
                    CubeCreateMetadataCommand(metadataCommand, olapWorkspace, context, olapWorkspace.assignNextId()).execute()
                    val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
                    // The transaction is stored in tran right away, so a failure in the
                    // metadataUpdated handlers still rolls it back.
                    val created = cubeWorkspace.transactionManager.beginTransaction()
                    tran = created
                    cubeWorkspace.metadataUpdated(cubeWorkspace.plugins.context, MetadataUpdatedEventArgs(created.version.id, metadataCommand))
                    // The new transaction's version id is recorded on the command context, and
                    // plugins see the same id in MetadataUpdatedEventArgs.
                    context.updateTransactionVersion(created.version.id)
                } else {
                    olapWorkspace.enterWrite(cubeName) {
                        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
                        // The transaction begins before MetadataCommandExecutor runs, so the catch
                        // block below can roll back any change made by the executor.
                        val t = cubeWorkspace.transactionManager.beginTransaction()
                        tran = t
                        MetadataCommandExecutor(metadataCommand, olapWorkspace, cubeName).run()
                        cubeWorkspace.metadataUpdated(cubeWorkspace.plugins.context, MetadataUpdatedEventArgs(t.version.id, metadataCommand))
                        context.updateTransactionVersion(t.version.id)
                    }
                }
                // The commit happens after enterWrite returns. A null tran, for example when
                // beginTransaction itself failed, skips both commit and rollback.
                tran?.commit()
            } catch (t: Throwable) {
                tran?.rollback()
                throw t
            }
            // The end state is set only after a successful commit, because an exception leaves
            // this method before reaching this line.
            context.setEndState()
        }else{
            // Sandbox metadata changes skip the access check, the CommandContext and the
            // transaction handling used above.
            MetadataSandboxCommandExecutor(
                metadataCommand,
                olapWorkspace,
                cubeName,
                session.sandBoxIdentity
            ).run()
        }
    }

    val status: ReplicationStatus get() {
        return replicationWorkspace.status
    }

    /**
     * 获取Olap插件集合
     */
    val plugins: PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext> get() = olapWorkspace.plugins

    /**
     * The replication workspace is closed before the OLAP workspace it wraps.
     */
    override fun close() {
        replicationWorkspace.close()
        olapWorkspace.close()
    }

    fun getCubes() = olapWorkspace.metadata.cubes.map { it.name }
    /**
     * Returns an empty string when the cube is not found.
     */
    fun getCubeMetadata(cubeName: String) =
        olapWorkspace.tryGet(cubeName)?.metadata?.toJsonV1() ?: ""

    /**
     * A missing cube, dimension or member collection at any step yields an empty sequence instead
     * of an error.
     */
    fun getMembers(cubeName: String, dimName: String): Sequence<Map<String, String>> =
        olapWorkspace.tryGet(cubeName)?.metadata?.dimensions?.get(dimName)?.members
            ?.asSequence()?.map(OlapServerGetMembersClosure) ?: sequenceOf()

    fun getRowCount(cubeName: String) = olapWorkspace.getCubeWorkspace(cubeName).rowCount

    fun getTransactionVersion(cubeName: String) = olapWorkspace.getTransactionVersion(cubeName)

    /**
     * "name" is set first. A cube property with the key "name" would then overwrite it, for
     * example replacing the requested name with the stored one.
     */
    fun getCubeProperties(cubeName: String): Map<String, String> = HashMap<String, String>().apply {
        set("name", cubeName)
        val cubeEntry = olapWorkspace.metadata.cubes.tryGet(cubeName)
        if (cubeEntry != null) {
            for ((k, v) in cubeEntry.properties)
                set(k, v)
        }
    }

    fun getFunctionInfo(name: String): FunctionInfo = olapWorkspace.functions.getFunctionInfo(name)

    fun getFunctionDefines(): Iterable<FunctionDefine> = olapWorkspace.functions.functionDefines

    fun checkExecuteByFreeSpace() {
        olapWorkspace.checkExecuteByFreeSpace()
    }

    @Suppress("SpellCheckingInspection")
    fun cleanRecoveryTmpFiles() {
        try {
            // Only entries ending in ".tmp" are listed. listFiles can return null, which the
            // isNullOrEmpty check below handles.
            val files =
                File(RecoveryFiles.getOrCreatePath(redoPath)).listFiles { _: File?, name: String -> name.endsWith(".tmp") }
            val currentTimestamp = System.currentTimeMillis()
            // One week in milliseconds is 7 × 24 × 3600 × 1000 = 604800000. The 1000L literal
            // makes the product a Long.
            val weekTime = 7 * 24 * 3600 * 1000L
            if (!files.isNullOrEmpty()) {
                for (file in files) {
                    val fileName = file.nameWithoutExtension
                    // The timestamp is the text after the last underscore of the base name. For
                    // example, "x_1000.tmp" gives "x_1000" and then 1000. A name without a numeric
                    // suffix throws here.
                    val timestamp = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.length).toLong()
                    if (currentTimestamp - timestamp > weekTime) {
                        // A failed delete throws, just like a bad name or a None node's redoPath.
                        // The catch below then ends the whole sweep and only prints a message, so
                        // later files are left for the next call.
                        require(file.delete())
                    }
                }
            }
        } catch (t: Throwable) {
            System.err.println("clean recovery temp file failed.")
        }
    }
}
