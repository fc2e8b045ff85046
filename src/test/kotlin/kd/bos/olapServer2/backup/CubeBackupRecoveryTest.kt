package kd.bos.olapServer2.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.math.BigDecimal

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.performanceStatistics.CommandContext
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.storages.SimpleRowKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 把有数据行的cube备份到流，在另一个根目录下以同名恢复，恢复后的cube能找到这些行
 */
class CubeBackupRecoveryTest {
    @TempDir
    lateinit var root: File

    private fun open(path: String) = OlapWorkspace(OlapMetadata.ReadFrom(path), path)

    private fun command(type: MetadataTypes, name: String, owner: String) = MetadataCommandInfo().apply {
        action = CommandTypes.create
        metadataType = type
        this.name = name
        ownerUniqueName = owner
    }

    private fun update(olap: OlapWorkspace, cmd: MetadataCommandInfo) {
        olap.enterWrite(CUBE) { _: CubeWorkspace -> MetadataCommandExecutor(cmd, olap, CUBE).run() }
    }

    private val rows = listOf(
        arrayOf<Any?>(BigDecimal("10.5"), "East", "Apple"),
        arrayOf<Any?>(BigDecimal("20"), "West", "Apple"),
        arrayOf<Any?>(BigDecimal("-3.25"), "East", "Pear")
    )

    @Test
    fun cubeBackedUpToStreamIsRecoveredInAnotherRootWithItsRows() {
        val source = File(root, "source").apply { mkdirs() }.absolutePath
        val target = File(root, "target").apply { mkdirs() }.absolutePath

        val backup = ByteArrayOutputStream()
        open(source).use { olap ->
            CubeCreateMetadataCommand(command(MetadataTypes.Cube, CUBE, ""), olap, CommandContext(), olap.assignNextId()).execute()
            for (dim in arrayOf("Region", "Product")) {
                update(olap, command(MetadataTypes.Dimension, dim, CUBE))
            }
            update(olap, command(MetadataTypes.Measure, "Amount", CUBE).apply { dataType = OlapDataTypes.`object` })
            update(olap, command(MetadataTypes.Member, "", "$CUBE.Region").apply { addMembers("East", "West") })
            update(olap, command(MetadataTypes.Member, "", "$CUBE.Product").apply { addMembers("Apple", "Pear") })

            val saveInfo = SaveCommandInfoV2().addMeasures("Amount").addDimensions("Region", "Product")
            olap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace ->
                SaveCommandExecutor(cubeWorkspace, saveInfo, rows.map { it.clone() }.iterator()).write()
            }
            olap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace, lock: Closeable ->
                BackupCommandExecutor(BackupCommandInfo(DirectFile()), cubeWorkspace, backup, lock, source).run()
            }
        }
        assertTrue(backup.size() > BackupConstant.fileHeaderLen)

        open(target).use { olap ->
            RecoveryCommandExecutor(olap, RecoveryCommandInfo(CUBE, DirectFile()), CUBE, target,
                ByteArrayInputStream(backup.toByteArray()), olap.assignNextId()).run()

            assertTrue(olap.contains(CUBE))
            olap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace ->
                val cube = cubeWorkspace.metadata
                assertEquals(CUBE, cube.name)
                assertEquals(3L, cubeWorkspace.rowCount)

                val region = cube.dimensions["Region"]
                val product = cube.dimensions["Product"]
                val inputRowList = cubeWorkspace.partitionWorkspaces.first().inputRowList
                fun amount(r: String, p: String): Any? {
                    val key = SimpleRowKey(cube)
                    key.array[region.position] = region.members[r].position
                    key.array[product.position] = product.members[p].position
                    return inputRowList[key]?.get(0)
                }
                for (row in rows) {
                    val found = amount(row[1] as String, row[2] as String)
                    assertEquals(0, (row[0] as BigDecimal).compareTo(BigDecimal(found.toString())), "$found")
                }
                assertNull(amount("West", "Pear"))
            }
        }
    }

    companion object {
        private const val CUBE = "Sales"
    }
}
