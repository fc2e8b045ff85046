package kd.bos.olapServer2.replication

import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

import com.sun.net.httpserver.HttpServer

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.storages.SimpleRowKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 在127.0.0.1上启动主节点和从节点（端口由测试选取），主节点上建cube、写入数据行，从节点重做后能找到这些行
 */
class ReplicationTest {
    @TempDir
    lateinit var masterDir: File

    @TempDir
    lateinit var slaveDir: File

    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName(HOST)).use { it.localPort }

    private class Node(dir: File) {
        val root = File(dir, "root").apply { mkdirs() }.absolutePath
        val redo = File(dir, "redo").apply { mkdirs() }.absolutePath
        val backup = File(dir, "backup").apply { mkdirs() }.absolutePath
        val conf = File(dir, "conf").apply { mkdirs() }.absolutePath
    }

    /**
     * 按 ReplicationConf.read 读取的格式写 replication.xml（vip 为空时不写该节点）
     */
    private fun writeConf(node: Node, serverId: Int, vip: String, isMaster: Boolean, port: Int) {
        val vipNode = if (vip.isEmpty()) "" else "<vip>$vip</vip>"
        File(node.conf, "replication.xml").writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
            <config>
              <node><serverId>$serverId</serverId><redoPath>${node.redo}</redoPath><redoKeepSegments>2</redoKeepSegments><enableStat>true</enableStat>$vipNode<backupPath>${node.backup}</backupPath></node>
              <master><bindPort>$port</bindPort><enableWriteDisk>true</enableWriteDisk><masterReplication>$isMaster</masterReplication></master>
              <slave><slaveReplication>${!isMaster}</slaveReplication><host>$HOST</host><port>$port</port></slave>
            </config>
            """.trimIndent(), Charsets.UTF_8)
    }

    private fun open(path: String) = OlapWorkspace(OlapMetadata.ReadFrom(path), path)

    private fun command(type: MetadataTypes, name: String, owner: String) = MetadataCommandInfo().apply {
        action = CommandTypes.create
        metadataType = type
        this.name = name
        ownerUniqueName = owner
    }

    /**
     * 与 OlapServer.updateMetadata 相同：在事务中执行元数据命令并发出元数据更新事件（主节点据此写redo日志）
     */
    private fun updateMetadata(olap: OlapWorkspace, cmd: MetadataCommandInfo) {
        if (cmd.metadataType == MetadataTypes.Cube) {
            CubeCreateMetadataCommand(cmd, olap, CommandContext(), olap.assignNextId()).execute()
            val cubeWorkspace = olap.getCubeWorkspace(CUBE)
            val tran = cubeWorkspace.transactionManager.beginTransaction()
            cubeWorkspace.metadataUpdated(cubeWorkspace.plugins.context, MetadataUpdatedEventArgs(tran.version.id, cmd))
            tran.commit()
        } else {
            olap.enterWrite(CUBE) { cubeWorkspace: CubeWorkspace ->
                val tran = cubeWorkspace.transactionManager.beginTransaction()
                MetadataCommandExecutor(cmd, olap, CUBE).run()
                cubeWorkspace.metadataUpdated(cubeWorkspace.plugins.context, MetadataUpdatedEventArgs(tran.version.id, cmd))
                tran.commit()
            }
        }
    }

    private fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    private val rows = listOf(
        arrayOf<Any?>(BigDecimal("10.5"), "East", "Apple"),
        arrayOf<Any?>(BigDecimal("20"), "West", "Apple"),
        arrayOf<Any?>(BigDecimal("-3.25"), "East", "Pear")
    )

    @Test
    fun writeOnMasterIsReplayedOnSlave() {
        val port = freePort()
        val master = Node(masterDir)
        val slave = Node(slaveDir)
        writeConf(master, 1, HOST, true, port)
        writeConf(slave, 2, "", false, port)

        // 从节点启动时向主节点的web服务取可恢复文件：这里用一个只回答"没有文件"的本机服务代替
        val web = HttpServer.create(InetSocketAddress(HOST, 0), 0)
        web.createContext("/bos-olap-webserver/services/dbmanage/getRecoveryFilesByStartLsn") { exchange ->
            val body = ByteArray(1 + 4 + 8)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        web.start()

        val masterOlap = open(master.root)
        val masterNode = ReplicationWorkspace(masterOlap, ReplicationContext(0, master.conf))
        var slaveOlapToClose: OlapWorkspace? = null
        var slaveNodeToClose: ReplicationWorkspace? = null
        try {
            masterNode.currentNode.value.start()
            assertEquals(ReplicationStatus.Master, masterNode.status)

            val slaveOlap = open(slave.root).also { slaveOlapToClose = it }
            val slaveNode = ReplicationWorkspace(slaveOlap, ReplicationContext(web.address.port, slave.conf)).also { slaveNodeToClose = it }
            slaveNode.currentNode.value.start()
            assertTrue(waitFor(10_000) { slaveNode.status == ReplicationStatus.Slave }, "slave status: ${slaveNode.status}")

            // 主节点上的写入：建cube、维度、度量、成员，写入数据行
            updateMetadata(masterOlap, command(MetadataTypes.Cube, CUBE, ""))
            for (dim in arrayOf("Region", "Product")) {
                updateMetadata(masterOlap, command(MetadataTypes.Dimension, dim, CUBE))
            }
            updateMetadata(masterOlap, command(MetadataTypes.Measure, "Amount", CUBE).apply { dataType = OlapDataTypes.`object` })
            updateMetadata(masterOlap, command(MetadataTypes.Member, "", "$CUBE.Region").apply { addMembers("East", "West") })
            updateMetadata(masterOlap, command(MetadataTypes.Member, "", "$CUBE.Product").apply { addMembers("Apple", "Pear") })
            val saveInfo = SaveCommandInfoV2().addMeasures("Amount").addDimensions("Region", "Product")
            masterOlap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace ->
                SaveCommandExecutor(cubeWorkspace, saveInfo, rows.map { it.clone() }.iterator()).write()
            }

            val replayed = waitFor(30_000) {
                slaveOlap.contains(CUBE) && slaveOlap.getCubeWorkspace(CUBE).rowCount == rows.size.toLong()
            }
            assertTrue(replayed, "slave has cube: ${slaveOlap.contains(CUBE)}")

            slaveOlap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace ->
                val cube = cubeWorkspace.metadata
                val region = cube.dimensions["Region"]
                val product = cube.dimensions["Product"]
                val inputRowList = cubeWorkspace.partitionWorkspaces.first().inputRowList
                for (row in rows) {
                    val key = SimpleRowKey(cube)
                    key.array[region.position] = region.members[row[1] as String].position
                    key.array[product.position] = product.members[row[2] as String].position
                    val found = inputRowList[key]?.get(0)
                    assertEquals(0, (row[0] as BigDecimal).compareTo(BigDecimal(found.toString())), "$found")
                }
            }
        } finally {
            slaveNodeToClose?.close()
            slaveOlapToClose?.close()
            masterNode.close()
            masterOlap.close()
            web.stop(0)
        }
    }

    companion object {
        private const val HOST = "127.0.0.1"
        private const val CUBE = "Sales"
    }
}
