/*
 * Shared helpers for tests. openServer starts an OlapServer under root/olap with a replication
 * context. Both defineCube overloads create a cube with the given dimensions and members and a
 * decimal Amount measure, one through server JSON commands and one directly on an OlapWorkspace.
 * write saves comma-separated rows, and resultRows decodes query JSON into sorted "members|amount"
 * strings.
 */
package kd.bos.olapServer2.server

import java.io.File
import java.math.BigDecimal

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper

/**
 * 测试共用：在目录上启动OlapServer，以JSON命令建cube并写入数据行，把query的JSON结果读成行
 */
object TestCubes {
    /**
     * 复制配置目录confPath下没有replication.xml时，节点为ReplicationNone
     */
    fun openServer(root: File, confPath: File = File(root, "conf"), port: Int = 0): OlapServer {
        confPath.mkdirs()
        // Data goes under root/olap; the port is the one passed to ReplicationContext.
        val server = OlapServer(File(root, "olap").absolutePath, false, -1, ReplicationContext(port, confPath.absolutePath))
        server.start()
        return server
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : CommandInfo> command(json: String): T = JsonHelper.mapper.readValue(json, CommandInfo::class.java) as T

    /**
     * 建cube：dims为各维度及其成员，度量Amount（decimal）
     */
    fun defineCube(server: OlapServer, session: OlapSession, dims: Map<String, List<String>>) {
        // Commands run in order: the cube, then for each dimension the dimension and all its
        // members in one command, then the measure.
        val cube = session.cubeName
        server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"$cube"}"""), session)
        for ((dim, members) in dims) {
            server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"$dim","ownerUniqueName":"$cube"}"""), session)
            server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Member","name":"","ownerUniqueName":"$cube.$dim",
                "items":[${members.joinToString(",") { """{"type":"member.v1","name":"$it"}""" }}]}"""), session)
        }
        server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"$cube","properties":{"dataType":"decimal"}}"""), session)
    }

    /**
     * 直接在OlapWorkspace上建cube（不经OlapServer）：维度dims及其成员，度量Amount（decimal）；
     * 与OlapServer.updateMetadata相同，各命令在cube的元数据写锁内执行
     */
    fun defineCube(olap: OlapWorkspace, cube: String, dims: Map<String, List<String>>) {
        // Builds a create command for one metadata item under owner.
        fun command(type: MetadataTypes, name: String, owner: String) = MetadataCommandInfo().apply {
            action = CommandTypes.create
            metadataType = type
            this.name = name
            ownerUniqueName = owner
        }
        // Runs one command under the cube's write lock.
        fun update(cmd: MetadataCommandInfo) = olap.enterWrite(cube) { _: CubeWorkspace -> MetadataCommandExecutor(cmd, olap, cube).run() }

        // The cube itself is created directly, with a fresh CommandContext and the next id from
        // the workspace, before any enterWrite on it.
        CubeCreateMetadataCommand(command(MetadataTypes.Cube, cube, ""), olap, CommandContext(), olap.assignNextId()).execute()
        dims.keys.forEach { update(command(MetadataTypes.Dimension, it, cube)) }
        update(command(MetadataTypes.Measure, "Amount", cube).apply { dataType = OlapDataTypes.decimal })
        // Members come last here, after the measure, and each dimension's members go in one
        // command.
        dims.forEach { (dim, members) -> update(command(MetadataTypes.Member, "", "$cube.$dim").apply { addMembers(*members.toTypedArray()) }) }
    }

    /**
     * 写入数据行，每行为"Amount,成员1,成员2..."（维度按dims的顺序）
     */
    fun write(server: OlapServer, session: OlapSession, dims: Array<String>, vararg rows: String) {
        // For example, "10.5,East,Apple" becomes [10.5 as BigDecimal, "East", "Apple"]; fields are
        // split on every comma, with no quoting.
        val values = rows.map { row -> row.split(",").let { arrayOf<Any?>(BigDecimal(it[0]), *it.drop(1).toTypedArray()) } }
        server.write(SaveCommandInfoV2().addMeasures("Amount").addDimensions(*dims), values.iterator(), session)
    }

    /**
     * query的JSON结果：首行为元数据，其后每行为一个数组（度量在前，维度在后）。维度成员在某列首次出现时写为"序号:名称"，
     * 之后只写序号；读成"维度..|度量"并排序
     */
    fun resultRows(json: String): List<String> {
        // Keyed by column and position, since positions are numbered separately in each column.
        val names = HashMap<Pair<Int, Int>, String>()
        // Only lines starting with "[" are data; the metadata line is skipped.
        return json.lines().map { it.trim() }.filter { it.startsWith("[") }.map { line ->
            val values = JsonHelper.mapper.readValue(line, List::class.java)
            val amount = BigDecimal(values[0].toString()).stripTrailingZeros().toPlainString()
            val members = values.drop(1).mapIndexed { column, value ->
                if (value is String) {
                    // limit = 2 keeps any colon inside the member name.
                    val (index, name) = value.split(":", limit = 2)
                    names[column to index.toInt()] = name
                    name
                } else names.getValue(column to (value as Number).toInt())
            }
            (members + amount).joinToString("|")
        }.sorted()
    }
}
