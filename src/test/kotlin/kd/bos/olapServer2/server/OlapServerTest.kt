package kd.bos.olapServer2.server

import java.io.File

import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 在临时目录上启动OlapServer（无主备复制的节点），用updateMetadata建cube，write写入数据行，query读回JSON结果
 */
class OlapServerTest {
    @TempDir
    lateinit var root: File

    private val dims = mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear"))

    @Test
    fun rowsWrittenThroughTheServerAreReadBackByQuery() {
        openServer(root).use { server ->
            assertTrue(server.currentNode() is ReplicationNone)
            val session = OlapSession(CUBE)
            defineCube(server, session, dims)
            assertEquals(listOf(CUBE), server.getCubes())

            write(server, session, arrayOf("Region", "Product"), "10.5,East,Apple", "20,West,Apple", "-3.25,East,Pear")
            assertEquals(3L, server.getRowCount(CUBE))

            val east = server.query(SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount").addFilter("Region", "East"), session)
            assertEquals(listOf("East|Apple|10.5", "East|Pear|-3.25"), resultRows(east), east)

            val all = server.query(SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount"), session)
            assertEquals(listOf("East|Apple|10.5", "East|Pear|-3.25", "West|Apple|20"), resultRows(all), all)
        }
    }

    @Test
    fun functionsRunThroughTheDefaultFunctionManager() {
        openServer(root).use { server ->
            defineCube(server, OlapSession(CUBE), dims)

            val count = server.executeFunction(FunctionCommandInfo("getCubeCount"), OlapSession(""))
            assertEquals("1", count["cubeCount"])

            val names = FunctionCommandInfo("getMetadataNames").apply {
                parameters["path"] = "Region"
                parameters["children"] = "true"
            }
            val result = server.executeFunction(names, OlapSession(CUBE))
            assertEquals("true", result["exist"])
            assertEquals(listOf("East", "West"), result["children"]!!.lines())
        }
    }

    companion object {
        private const val CUBE = "Sales"
    }
}
