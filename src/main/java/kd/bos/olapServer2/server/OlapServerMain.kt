/*
 * Hosts an OlapServer over a root directory and drives it from standard input, one command per
 * line, printing each result or an "error: " line. Built-in words such as backupOlap, cubes and
 * rowCount call the server directly; any other first word is a cube name followed by a command
 * JSON file that Jackson maps to a CommandInfo subtype and execute dispatches by type. On a
 * replication master with a web port set, an embedded HttpServer serves recovery files to slave
 * nodes. At end of input the web server is stopped before the server is closed.
 */
@file:JvmName("OlapServerMain")

package kd.bos.olapServer2.server

import com.sun.net.httpserver.HttpServer
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.InetSocketAddress

import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileOutputStreamSafeConstructor
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.RecoveryFilesWriter
import kd.bos.olapServer2.tools.Res

/**
 * 程序入口，承担宿主的职责：打开多维库根目录，启动OlapServer，逐行读取标准输入中的命令并执行，输入结束后关闭。
 *
 * 参数：<多维库根目录> [复制配置文件replication.xml] [web端口]
 *
 * 每行一条命令：
 * - <cube> <命令JSON文件> [沙箱标识] [数据文件]：按命令类型调用OlapServer(cube为-时不指定立方体，在OLAP级执行)；save的数据文件为JSON数组行，
 *   backup/timeBackup的数据文件为输出，recovery的数据文件为输入
 * - backupOlap <Total|LockTotal|Increment>、recoveryOlap <目录>、backupRecords、slaveToMaster
 * - cubes、members <cube> <维度>、rowCount <cube>
 */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: <olapRoot> [replication.xml] [webPort]" }
    val root = fileSafeConstructor(args[0]).apply { mkdirs() }
    // The replication config directory is the parent of the given file; without one, the OLAP root
    // is used.
    val confPath = if (args.size > 1) fileSafeConstructor(args[1]).absoluteFile.parent else root.absolutePath
    // Port 0 is the default and means no web server is started.
    val webPort = if (args.size > 2) args[2].toInt() else 0
    val server = OlapServer(root.absolutePath, true, -1, ReplicationContext(webPort, confPath))
    server.start()
    val web = if (webPort > 0 && server.currentNode() is ReplicationMaster) serveRecoveryFiles(server, webPort) else null
    try {
        val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        val out = PrintStream(System.out, true, "UTF-8")
        var line = input.readLine()
        while (line != null) {
            // Words are split on runs of whitespace; a blank line trims to a single empty word and
            // is skipped below.
            val words = line.trim().split(Regex("\\s+"))
            if (words[0].isNotEmpty()) {
                try {
                    out.println(execute(server, words))
                } catch (ex: Exception) {
                    out.println("error: ${ex.message ?: ex.toString()}")
                }
            }
            line = input.readLine()
        }
    } finally {
        web?.stop(0)
        server.close()
    }
}

/**
 * 主节点的可恢复文件服务：从节点启动时按startLsn取主节点redo目录下的可恢复文件
 */
internal fun serveRecoveryFiles(server: OlapServer, port: Int): HttpServer {
    // A backlog of 0 leaves the queue length to the system default.
    val web = HttpServer.create(InetSocketAddress(port), 0)
    web.createContext("/bos-olap-webserver/services/dbmanage/getRecoveryFilesByStartLsn") { exchange ->
        exchange.use {
            // The start LSN is read from a request header rather than from the query string.
            val startLsn = it.requestHeaders.getFirst("startLsn").toLong()
            // A length of 0 tells HttpServer to stream the body with chunked encoding, because the
            // size of the recovery files is not known in advance.
            it.sendResponseHeaders(200, 0)
            RecoveryFilesWriter(RecoveryFiles.getRecoveryFilesByStartLsn(server.redoPath, startLsn), it.responseBody).write()
        }
    }
    web.start()
    return web
}

private fun execute(server: OlapServer, words: List<String>): Any? {
    // Built-in words return before any JSON is read; their side-effect-only calls are mapped to
    // "ok".
    when (words[0]) {
        "backupOlap" -> return server.backupOlap(BackupType.valueOf(words[1])).let { "ok" }
        "recoveryOlap" -> return server.recoveryOlap(words[1]).let { "ok" }
        "backupRecords" -> return server.backupRecords.joinToString("\n")
        "slaveToMaster" -> return server.slaveToMaster().let { "ok" }
        "cubes" -> return server.getCubes().joinToString("\n")
        "members" -> return server.getMembers(words[1], words[2]).joinToString("\n")
        "rowCount" -> return server.getRowCount(words[1])
    }
    val command = JsonHelper.mapper.readValue(fileSafeConstructor(words[1]), CommandInfo::class.java)
    // These four command types carry a data file as the last word.
    val hasData = command is SaveCommandInfo || command is BackupCommandInfo || command is TimeBackupCommandInfo || command is RecoveryCommandInfo
    // A sandbox is present only when the line has more words than required; for example, "sales
    // cmd.json sb data.json" for a save gives sandbox "sb", while "sales cmd.json data.json" gives
    // none.
    val sandbox = if (words.size > (if (hasData) 3 else 2)) words[2] else null
    // The cube name "-" becomes "", so the command runs at OLAP level.
    val session = OlapSession(if (words[0] == "-") "" else words[0], sandbox)
    val dataFile = if (hasData) words.last() else ""
    when (command) {
        is MetadataCommandInfo -> server.updateMetadata(command, session)
        is SaveCommandInfo -> fileInputStreamSafeConstructor(dataFile).bufferedReader(Charsets.UTF_8).use { server.write(command, it, session) }
        is SelectCommandInfo -> return server.query(command, session)
        is ComputingCommandInfo -> server.computing(command, session)
        is FunctionCommandInfo -> return JsonHelper.mapper.writeValueAsString(server.executeFunction(command, session))
        is BackupCommandInfo -> fileOutputStreamSafeConstructor(dataFile).use { server.backup(command, session, it) }
        is TimeBackupCommandInfo -> fileOutputStreamSafeConstructor(dataFile).use { server.timeBackup(command, session, it) }
        is RecoveryCommandInfo -> {
            // 主节点：备份文件放到redo目录下的可恢复文件夹，恢复后由主节点插件按LSN改名，供从节点取用
            val name = if (server.currentNode() is ReplicationMaster)
                // Copies the backup into the recovery folder under cubeName_millis, overwriting
                // any file of that name, and passes the copy's name on to recovery.
                File(dataFile).copyTo(File(RecoveryFiles.getOrCreatePath(server.redoPath, true), "${command.cubeName}_${System.currentTimeMillis()}"), true).name
            else null
            fileInputStreamSafeConstructor(dataFile).use { server.recovery(command, session, it, name) }
        }
        else -> throw Res.getNotSupportedException(Res.UnsupportedCommandInfoException, command.javaClass.simpleName)
    }
    // Commands without their own result report "ok".
    return "ok"
}
