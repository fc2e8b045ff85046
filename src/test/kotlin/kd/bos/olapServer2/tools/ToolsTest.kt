/*
 * Exercises the maintenance tools against cubes that a real OlapServer has written. Tests needing
 * redo data open a master through openMaster, which writes a replication.xml and binds a free
 * loopback port; the others use openServer and close it before running tools offline.
 * defineAndWrite gives every tool the same three Sales rows, and rows() turns a query into the
 * pipe-joined lines the assertions compare. Each test has its own temporary root, so redo, backup
 * and target folders never collide.
 */
package kd.bos.olapServer2.tools

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger.Companion.writeString
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.replication.LSNUtil
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.command
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * 维护工具在OlapServer建的多维库上运行：RedoParser读主节点的redo日志，RecoveryFilesWriter/Parser传送可恢复文件，
 * CubeTool重做事务日志、脱敏、降级元数据，ReplicationTool全量备份恢复，BitMapCheckTool核对位图
 */
class ToolsTest {
    @TempDir
    lateinit var root: File

    /**
     * Every query in this class runs in the Sales cube session.
     */
    private val session = OlapSession(CUBE)

    private fun rows(server: OlapServer, vararg dims: String) =
        resultRows(server.query(SelectCommandInfo().addDims(*dims).addMeasures("Amount"), session))

    /**
     * 主节点：写入时记redo日志，redo目录下有可恢复文件夹
     */
    private fun openMaster(): OlapServer {
        // Binds port 0 on loopback to get a free port number and releases it at once, so the
        // number can go into the config as the master bind port.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val conf = File(root, "conf").apply { mkdirs() }
        // Server 1 acts as master only, with its redo folder under root and backups written to
        // root itself.
        File(conf, "replication.xml").writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <config><node><serverId>1</serverId><redoPath>${File(root, "redo").apply { mkdirs() }}</redoPath><vip>127.0.0.1</vip><backupPath>$root</backupPath></node>
              <master><bindPort>$port</bindPort><masterReplication>true</masterReplication></master><slave><slaveReplication>false</slaveReplication></slave></config>""")
        return openServer(root, conf)
    }

    // 备份只支持object度量
    private fun defineAndWrite(server: OlapServer) {
        defineCube(server, session, mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear")))
        server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"alter","metadataType":"Measure","name":"Amount","ownerUniqueName":"$CUBE","properties":{"dataType":"object"}}"""), session)
        write(server, session, arrayOf("Region", "Product"), "10.5,East,Apple", "20,West,Apple", "-3.25,East,Pear")
    }

    @Test
    fun redoParserWritesTheServersRedoRecordsBetweenTheControlLsns() {
        openMaster().use { server ->
            defineAndWrite(server)
            val tool = ReplicationTool()
            val control = File(root, "control.dat").path
            // No control file exists yet, so reading it gives null.
            assertNull(tool.readLSNControl(control))
            // A start LSN of 0 and an end at the current length of redo file 0 make the range
            // cover everything the master has written so far.
            tool.updateLSNControl(control, 0, File(server.redoPath, LSNUtil.getFileName(0)).length())
            val (start, end) = tool.readLSNControl(control)!!
            val parsed = File(root, "redo.txt")
            tool.parseRedo(start, end, server.redoPath, parsed.path)
            val lines = parsed.readLines()
            assertTrue(lines[0].startsWith("[0 1 ") && lines[0].contains("\"metadataType\":\"Cube\",\"name\":\"$CUBE\""), lines[0])
            // The text after the last comma-space is the record kind: the transaction is opened,
            // the three rows of defineAndWrite are inserted, and the transaction is committed.
            assertEquals(listOf("Active", "insert", "insert", "insert", "Committed"), lines.takeLast(5).map { it.substringAfterLast(", ") })
        }
    }

    @Test
    fun recoveryFilesOfTheRedoFolderAreWrittenAndParsedBack() {
        openMaster().use { server ->
            defineAndWrite(server)
            val backup = File(root, "sales.bak").apply { outputStream().use { server.backup(command("""{"type":"backup.v1","target":{"type":"direct"}}"""), session, it) } }
            // 同OlapServerMain：主节点把备份文件放进可恢复文件夹，恢复后按LSN改名
            val name = backup.copyTo(File(RecoveryFiles.getOrCreatePath(server.redoPath, true), "Copy_1")).name
            backup.inputStream().use { server.recovery(command("""{"type":"recovery.v1","cubeName":"Copy","source":{"type":"direct"}}"""), OlapSession("Copy"), it, name) }
            val files = RecoveryFiles.getRecoveryFilesByStartLsn(server.redoPath, 0)
            val slave = File(root, "slave").apply { mkdirs() }
            // The files go through one in-memory stream: the writer packs them and the parser
            // unpacks them into the slave folder.
            val stream = ByteArrayOutputStream().also { RecoveryFilesWriter(files, it).write() }
            RecoveryFilesParser(ByteArrayInputStream(stream.toByteArray()), slave.path).parseAndSave()
            // The slave folder must hold the same names in the same order, and the first file must
            // equal the backup byte for byte.
            assertEquals(files.map { it.name }, slave.list()!!.toList())
            assertArrayEquals(backup.readBytes(), File(slave, files[0].name).readBytes())

            // 不是备份文件的内容被拒收并删除
            stream.reset()
            // The config file goes through the same stream format but carries no backup content.
            RecoveryFilesWriter(listOf(File(root, "conf/replication.xml")), stream).write()
            val ex = assertThrows<RuntimeException> { RecoveryFilesParser(ByteArrayInputStream(stream.toByteArray()), slave.path).parseAndSave() }
            assertEquals(Res.RecoveryFilesParserException_2, ex.message)
            assertFalse(File(slave, "replication.xml").exists())
        }
    }

    @Test
    fun cubeToolRedoesTheTransactionLogOfOneCubeAndOfAllCubes() {
        // The logs sit in a per-cube folder under logs, which lets totalTransactionLogRedo find
        // the cube when given logs.parent.
        val logs = File(root, "logs/$CUBE").apply { mkdirs() }
        val one = File(root, "one").apply { mkdirs() }
        val all = File(root, "all").apply { mkdirs() }
        // Five commands are logged with sequence numbers 1 to 5: cube, dimension, two members, a
        // decimal measure, and a save.v2 whose rows follow its header line as [amount, region].
        SeqLogger(logs.path, "commands", ".log", ".logz", 1000, 10, 10).use { logger ->
            listOf("""{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"$CUBE"}""",
                """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Region","ownerUniqueName":"$CUBE"}""",
                """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","name":"","ownerUniqueName":"$CUBE.Region","items":[{"type":"member.v1","name":"East"},{"type":"member.v1","name":"West"}]}""",
                """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"$CUBE","properties":{"dataType":"decimal"}}""",
                """{"type":"save.v2","dimensions":["Region"],"measures":["Amount"],"fixedDimensions":[]}""" + "\n[10.5, \"East\"]\n[20, \"West\"]\n"
            ).forEachIndexed { i, cmd -> logger.writeString(i + 1L, cmd) }
            logger.flush() // 写入中的日志文件commands_1_0.log
            // Both redos run while the logger is still open, reading the log file that is still
            // being written.
            CubeTool().transactionLogRedo(one.path, CUBE, "", logs.path)
            CubeTool().totalTransactionLogRedo(logs.parent, all.path)
        }
        // Each target folder opens as a plain database holding the same two rows.
        for (target in listOf(one, all)) OlapServer(target.path).use { assertEquals(listOf("East|10.5", "West|20"), rows(it, "Region")) }
    }

    @Test
    fun cubeToolNullsTheMeasuresAndDowngradesTheMetadataToCubeJson() {
        // The server is closed before the tools run, so they read only what it saved to disk.
        openServer(root).use { defineAndWrite(it) }
        val olap = File(root, "olap").path
        val cubePath = File(olap, CUBE)
        CubeTool().databaseDesensitization(cubePath.path)
        OlapServer(olap).use {
            val json = it.query(SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount"), session)
            // After desensitization the three rows remain, but each starts with a null measure;
            // the full JSON is the failure message.
            assertEquals(3, json.lines().count { line -> line.startsWith("[null,") }, json)
        }
        CubeTool().downgradeMetadata(cubePath.path)
        // Downgrading replaces cube.metaE2 with a cube.json whose first key is the cube name.
        assertTrue(File(cubePath, "cube.json").readText().startsWith("{\"name\":\"$CUBE\",\"dimensions\":[{"))
        assertFalse(File(cubePath, "cube.metaE2").exists())
    }

    @Test
    fun replicationToolBacksUpTheWholeRootAndRecoversItIntoAnother() {
        openServer(root).use { defineAndWrite(it) }
        val tool = ReplicationTool()
        val backup = File(root, "backup").path
        tool.totalBackup(File(root, "olap").path, backup)
        val other = File(root, "other").apply { mkdirs() }.path
        tool.totalRecovery(backup, other)
        // The recovered root holds all three rows with their decimal and negative amounts.
        OlapServer(other).use { assertEquals(listOf("East|Apple|10.5", "East|Pear|-3.25", "West|Apple|20"), rows(it, "Region", "Product")) }
    }

    @Test
    fun bitMapCheckToolFindsTheBitmapsOfAZippedSegmentMatchingTheKeys() {
        // 256 members on each of two dimensions give 256 × 256 = 65536 rows, one per pair, each
        // with amount 1.
        val names = (0 until 256).map { "m$it" }
        openServer(root).use { server ->
            defineCube(server, session, mapOf("A" to names, "B" to names))
            write(server, session, arrayOf("A", "B"), *names.flatMap { a -> names.map { b -> "1,$a,$b" } }.toTypedArray())
            // 满65536行的段由后台任务压缩并建位图
            val pool = server.olapWorkspace.getCubeWorkspace(CUBE).apply { gc() }.partitionWorkspaces.first().resourcePool
            val end = System.currentTimeMillis() + 30_000
            // Polls every 50 ms for up to 30 s until the pool reports a split.
            while (pool.splitCount == 0L && System.currentTimeMillis() < end) Thread.sleep(50)
            // splitCount must equal the 65536 rows written.
            assertEquals(65536L, pool.splitCount)
            // The check runs once against the live server and once against the closed database's
            // folder.
            BitMapCheckTool.checkBitMap(server)
        }
        BitMapCheckTool.checkBitMap(File(root, "olap").path)
    }

    companion object {
        private const val CUBE = "Sales"
    }
}
