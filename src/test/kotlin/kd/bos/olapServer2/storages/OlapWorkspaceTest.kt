/*
 * Writes three rows to a Sales cube through an OlapWorkspace, closes it, and reopens the same
 * path. After the reopen it checks the metadata, the row count and each row's measure, looked up
 * by key in the first partition's input rows. Then it runs an incremental save.v1 write on the
 * reopened cube.
 */
package kd.bos.olapServer2.storages

import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.math.BigDecimal

import kd.bos.olapServer2.dataSources.SaveCommandInfoV1
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.server.TestCubes.defineCube
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 在临时目录上打开OlapWorkspace，建cube、写入数据行，关闭后重新打开目录能读回这些行
 */
class OlapWorkspaceTest {
    @TempDir
    lateinit var root: File

    /**
     * Each open re-reads the metadata from disk, so the second open sees only what the first
     * persisted.
     */
    private fun open(path: String) = OlapWorkspace(OlapMetadata.ReadFrom(path), path)

    private val rows = listOf(
        arrayOf<Any?>(BigDecimal("10.5"), "East", "Apple"),
        arrayOf<Any?>(BigDecimal("20"), "West", "Apple"),
        arrayOf<Any?>(BigDecimal("-3.25"), "East", "Pear")
    )

    @Test
    fun rowsWrittenThroughTheWorkspaceAreFoundAfterReopen() {
        val path = root.absolutePath
        open(path).use { olap ->
            defineCube(olap, CUBE, mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear")))

            val saveInfo = SaveCommandInfoV2().addMeasures("Amount").addDimensions("Region", "Product")
            olap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace ->
                SaveCommandExecutor(cubeWorkspace, saveInfo, rows.map { it.clone() }.iterator()).write()
                // All three rows have distinct member combinations, so the count is 3.
                assertEquals(3L, cubeWorkspace.rowCount)
            }
        }

        open(path).use { olap ->
            assertTrue(olap.contains(CUBE))
            olap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace ->
                val cube = cubeWorkspace.metadata
                assertEquals(2, cube.dimensions.count)
                assertEquals(3L, cubeWorkspace.rowCount)

                val region = cube.dimensions["Region"]
                val product = cube.dimensions["Product"]
                // All rows are read from the first partition's input row list.
                val inputRowList = cubeWorkspace.partitionWorkspaces.first().inputRowList
                // Builds a key whose entry at each dimension's position is the member's position,
                // and returns the first measure of the row, or null if no row exists.
                fun amount(r: String, p: String): Any? {
                    val key = SimpleRowKey(cube)
                    key.array[region.position] = region.members[r].position
                    key.array[product.position] = product.members[p].position
                    return inputRowList[key]?.get(0)
                }
                for (row in rows) {
                    val found = amount(row[1] as String, row[2] as String)
                    // 整数值的度量按整数编码存放，比较数值
                    assertEquals(0, (row[0] as BigDecimal).compareTo(BigDecimal(found.toString())), "$found")
                }
                // No row was written for West and Pear.
                assertNull(amount("West", "Pear"))

                // save.v1按行读入，增量写入时末尾的空行不再把上一行重写一次
                val increment = SaveCommandInfoV1().addMeasures("Amount").addDimensions("Region", "Product").apply { isIncrement = true }
                // An increment of 2 on West/Apple, with a trailing blank line in the input.
                SaveCommandExecutor(cubeWorkspace, increment, BufferedReader(StringReader("[2, \"West\", \"Apple\"]\n\n"))).write()
                // 20 + 2 = 22; a second application of the row would give 24.
                assertEquals(0, BigDecimal("22").compareTo(BigDecimal(amount("West", "Apple").toString())))
            }
        }
    }

    companion object {
        private const val CUBE = "Sales"
    }
}
