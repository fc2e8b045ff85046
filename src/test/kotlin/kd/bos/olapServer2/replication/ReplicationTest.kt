package kd.bos.olapServer2.replication

import java.io.File
import java.net.ServerSocket

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import kd.bos.olapServer2.server.serveRecoveryFiles
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 在127.0.0.1上启动主、从两个OlapServer（各自的replication.xml，端口由测试选取）：主节点的写入经redo传到从节点重做；
 * 主节点关闭后从节点切换为主节点并可写入；从节点拒绝写入
 */
class ReplicationTest {
    @TempDir
    lateinit var root: File

    private val session = OlapSession(CUBE)
    /**
     * Sorted rows from resultRows are compared against this two-dimension select on each node.
     */
    private val select = SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount")

    /**
     * Binds port 0 so the system picks a free port, reads its number and releases it for a server
     * to bind.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * 按ReplicationConf.read读取的格式写replication.xml；主节点的vip为本机127.0.0.1（RedoSender.checkVip），
     * 从节点不写vip（本机vip的从节点会自行切换为主，RedoReceiver.checkVip）
     */
    private fun node(name: String, serverId: Int, isMaster: Boolean, bindPort: Int, masterPort: Int): File {
        val dir = File(root, name)
        val paths = listOf("redo", "backup", "conf").map { File(dir, it).apply { mkdirs() }.absolutePath }
        // The replication.xml values come from paths: index 0 is redo, 1 is backup and 2 is conf.
        // Only the master gets a vip element.
        File(paths[2], "replication.xml").writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <config>
              <node><serverId>$serverId</serverId><redoPath>${paths[0]}</redoPath><backupPath>${paths[1]}</backupPath>${if (isMaster) "<vip>$HOST</vip>" else ""}</node>
              <master><masterReplication>$isMaster</masterReplication><bindPort>$bindPort</bindPort></master>
              <slave><slaveReplication>${!isMaster}</slaveReplication><host>$HOST</host><port>$masterPort</port></slave>
            </config>""", Charsets.UTF_8)
        return dir
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        // Polls every 100 ms for up to 30 seconds. An exception counts as false, so a query that
        // fails before data arrives is simply retried.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            if (runCatching(condition).getOrDefault(false)) return true
            Thread.sleep(100)
        }
        return false
    }

    /**
     * 启动主节点（及其可恢复文件web服务）和从节点，主节点上建cube
     */
    private fun withPair(block: (master: OlapServer, slave: OlapServer, closeMaster: () -> Unit) -> Unit) {
        val masterPort = freePort()
        val webPort = freePort()
        // The master's bind port is the port the slave connects to; the slave's own bind port is
        // another free port.
        val masterDir = node("master", 1, true, masterPort, masterPort)
        val slaveDir = node("slave", 2, false, freePort(), masterPort)
        val master = openServer(masterDir, File(masterDir, "conf"), webPort)
        val web = serveRecoveryFiles(master, webPort)
        // Stops the recovery-file web service and then closes the master.
        val closeMaster = { web.stop(0); master.close() }
        try {
            assertEquals(ReplicationStatus.Master, master.status)
            openServer(slaveDir, File(slaveDir, "conf"), webPort).use { slave ->
                assertTrue(waitFor { slave.status == ReplicationStatus.Slave }, "slave: ${slave.status}")
                defineCube(master, session, mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear")))
                block(master, slave, closeMaster)
            }
        } finally {
            closeMaster()
        }
    }

    @Test
    fun masterWritesAreReplayedOnSlaveAndPromotedSlaveTakesWrites() = withPair { master, slave, closeMaster ->
        write(master, session, DIMS, "10.5,East,Apple", "20,West,Apple")
        val expected = listOf("East|Apple|10.5", "West|Apple|20")
        // Waits until the slave's query result matches, since replay on the slave is asynchronous.
        assertTrue(waitFor { resultRows(slave.query(select, session)) == expected })

        closeMaster()
        slave.slaveToMaster()
        // Promotion is asynchronous, so the test waits until the current node is a
        // ReplicationMaster before writing.
        assertTrue(waitFor { slave.currentNode() is ReplicationMaster }, "slave: ${slave.status}")
        assertEquals(ReplicationStatus.Master, slave.status)
        write(slave, session, DIMS, "-3.25,East,Pear")
        // The promoted node holds the two replicated rows plus its own new row, sorted.
        assertEquals(listOf("East|Apple|10.5", "East|Pear|-3.25", "West|Apple|20"), resultRows(slave.query(select, session)))
    }

    @Test
    fun slaveRefusesWrites() = withPair { _, slave, _ ->
        assertTrue(waitFor { slave.getCubes() == listOf(CUBE) })
        val refused = assertThrows(RuntimeException::class.java) { write(slave, session, DIMS, "1,East,Apple") }
        // The refusal message must contain the "[Slave]" marker.
        assertTrue(refused.message!!.contains("[Slave]"), refused.message)
    }

    companion object {
        private const val HOST = "127.0.0.1"
        private const val CUBE = "Sales"
        private val DIMS = arrayOf("Region", "Product")
    }
}
