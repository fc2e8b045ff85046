/*
 * Runs cube and database backup and recovery through OlapServer in a temporary root.
 * defineAndWrite builds a Region by Product cube, switches Amount to an object measure and writes
 * three rows, and rows reads data back as Region|Product|Amount strings for comparison with ROWS.
 * Single-cube backups pass through byte streams into a second root; database backups need a master
 * node whose replication.xml names the shared backups folder, and are recovered into new roots.
 * Failing operations must leave cubes and backup records as they were.
 */
package kd.bos.olapServer2.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.command
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import kd.bos.olapServer2.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * 经OlapServer：cube备份到流并在另一个根目录恢复、按时间点备份cube、多维库的全量/增量备份与恢复，及其失败的情形
 */
class CubeBackupRecoveryTest {
    /**
     * JUnit supplies a new empty directory for each test, so every server root under it starts
     * without cubes.
     */
    @TempDir
    lateinit var root: File

    private val session = OlapSession(CUBE)
    /**
     * Created on first use; the master configuration and recoverOlap point at this same folder.
     */
    private val backups by lazy { File(root, "backups").apply { mkdirs() } }

    // 备份只支持object度量（MeasuresBackup），建cube后把度量改为object再写入
    private fun defineAndWrite(server: OlapServer) {
        defineCube(server, session, mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear")))
        server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"alter","metadataType":"Measure","name":"Amount","ownerUniqueName":"$CUBE","properties":{"dataType":"object"}}"""), session)
        write(server, session, DIMS, "10.5,East,Apple", "20,West,Apple", "-3.25,East,Pear")
    }

    private fun rows(server: OlapServer) = resultRows(server.query(SelectCommandInfo().addDims(*DIMS).addMeasures("Amount"), session))

    /**
     * A direct target writes the whole cube backup into the given stream, returned here as bytes.
     */
    private fun backup(server: OlapServer) =
        ByteArrayOutputStream().also { server.backup(command("""{"type":"backup.v1","target":{"type":"direct"}}"""), session, it) }.toByteArray()

    /**
     * The command names the cube and reads the backup through a direct source from the given
     * bytes.
     */
    private fun recover(server: OlapServer, bytes: ByteArray) =
        server.recovery(command("""{"type":"recovery.v1","cubeName":"$CUBE","source":{"type":"direct"}}"""), session, ByteArrayInputStream(bytes))

    // 主节点：conf下的replication.xml给出redo目录与备份目录
    private fun openMaster(dir: File): OlapServer {
        val conf = File(dir, "conf").apply { mkdirs() }
        val redo = File(dir, "redo").apply { mkdirs() }
        // masterReplication marks this node as master; database backup is refused on servers
        // opened without this file, as the last test expects.
        File(conf, "replication.xml").writeText("<config><node><serverId>1</serverId><redoPath>$redo</redoPath><backupPath>$backups</backupPath></node>" +
            "<master><bindPort>0</bindPort><masterReplication>true</masterReplication></master></config>")
        return openServer(dir, conf)
    }

    // 在新的根目录上（无复制的节点）恢复多维库，返回恢复后cube的数据行
    private fun recoverOlap(dir: String) = openServer(File(root, dir)).use {
        it.recoveryOlap(backups.path)
        assertEquals(listOf(CUBE), it.getCubes())
        rows(it)
    }

    @Test
    fun cubeBackedUpFromOneServerIsRecoveredInAnother() {
        val bytes = openServer(File(root, "a")).use {
            defineAndWrite(it)
            backup(it)
        }
        openServer(File(root, "b")).use {
            recover(it, bytes)
            assertEquals(listOf(CUBE), it.getCubes())
            assertEquals(ROWS, rows(it))
        }
    }

    @Test
    fun timeBackupGivesTheCubeAsAtThatTimeAndIsRecovered() {
        val out = ByteArrayOutputStream()
        openMaster(File(root, "m")).use {
            defineAndWrite(it)
            it.backupOlap(BackupType.LockTotal)
            // Written after the locked full backup, so only later backups can contain it.
            write(it, session, DIMS, "7,West,Pear")
            // The sleeps put the chosen time strictly between the two writes, so the backup must
            // hold the 7 row and not the later 1.
            Thread.sleep(50)
            val time = System.currentTimeMillis()
            Thread.sleep(50)
            write(it, session, DIMS, "1,West,Pear")
            // The cube state as at that time goes into out and is restored below like an ordinary
            // cube backup.
            it.timeBackup(command("""{"type":"timeBackup.v1","time":$time,"ignoreIds":""}"""), session, out)
        }
        openServer(File(root, "b")).use {
            recover(it, out.toByteArray())
            assertEquals(ROWS + "West|Pear|7", rows(it))
        }
    }

    @Test
    fun olapBackedUpTotalThenIncrementIsRecoveredIntoNewRoots() {
        openMaster(File(root, "m")).use {
            defineAndWrite(it)
            it.backupOlap(BackupType.LockTotal)
            write(it, session, DIMS, "7,West,Pear")
            Thread.sleep(1000) // 备份目录以秒命名
            it.backupOlap(BackupType.Total)
            // Restoring the Total backup already includes the row written after the locked full
            // backup.
            assertEquals(ROWS + "West|Pear|7", recoverOlap("t"))
            write(it, session, DIMS, "1,West,Pear")
            Thread.sleep(1000)
            it.backupOlap(BackupType.Increment)
            // One record per backup: LockTotal, Total and Increment.
            assertEquals(3, it.backupRecords.size, "${it.backupRecords}")
        }
        // Restoring the total plus the increment gives the last written value, 1, for West|Pear.
        assertEquals(ROWS + "West|Pear|1", recoverOlap("i"))
    }

    @Test
    fun failedBackupsAndRecoveriesLeaveTheCubesAsTheyWere() {
        val bytes = openServer(File(root, "a")).use {
            defineAndWrite(it)
            val bytes = backup(it)
            // 同名cube已存在：拒绝恢复，原cube不变
            assertEquals(Res.format(Res.OlapLockManagerException_1, "SALES"), assertThrows<RuntimeException> { recover(it, bytes) }.message)
            assertEquals(ROWS, rows(it))
            // 多维库备份只在主从节点上
            assertThrows<NotSupportedException> { it.backupOlap(BackupType.LockTotal) }
            bytes
        }
        openServer(File(root, "b")).use {
            // 无效的文件头、截断的流：恢复失败，不留下cube，之后可以再恢复
            assertEquals(Res.CubeRecoveryException_2, assertThrows<RuntimeException> { recover(it, "not a backup of any cube".toByteArray()) }.message)
            assertThrows<RuntimeException> { recover(it, bytes.copyOf(bytes.size / 2)) }
            assertEquals(emptyList<String>(), it.getCubes())
            assertFalse(File(root, "b/olap/$CUBE").exists())
            recover(it, bytes)
            assertEquals(ROWS, rows(it))
        }
        openMaster(File(root, "m")).use {
            // Database recovery is refused on a master node.
            assertThrows<NotSupportedException> { it.recoveryOlap(backups.path) }
            defineAndWrite(it)
            // 热全备以上一次全备为基础；时间点不能晚于当前
            assertThrows<RuntimeException> { it.backupOlap(BackupType.Total) }
            val future = System.currentTimeMillis() + 60_000
            assertThrows<RuntimeException> { it.timeBackup(command("""{"type":"timeBackup.v1","time":$future,"ignoreIds":""}"""), session, ByteArrayOutputStream()) }
            // None of the failed backups added a record.
            assertEquals(emptyList<String>(), it.backupRecords)
        }
    }

    companion object {
        private const val CUBE = "Sales"
        private val DIMS = arrayOf("Region", "Product")
        private val ROWS = listOf("East|Apple|10.5", "East|Pear|-3.25", "West|Apple|20")
    }
}
