package kd.bos.olapServer2.server

import java.io.File
import java.math.BigDecimal

import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationNone
import kd.bos.olapServer2.tools.JsonHelper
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

    /**
     * 复制配置目录下没有replication.xml，节点为ReplicationNone
     */
    private fun openServer(): OlapServer {
        val confPath = File(root, "conf").also { it.mkdirs() }.absolutePath
        val server = OlapServer(File(root, "olap").absolutePath, false, -1, ReplicationContext(0, confPath))
        server.start()
        return server
    }

    private fun metadata(json: String): MetadataCommandInfo =
        JsonHelper.mapper.readValue(json, CommandInfo::class.java) as MetadataCommandInfo

    /**
     * 建cube（维度Region/Product，度量Amount），命令以JSON传入，与客户端发来的相同
     */
    private fun defineCube(server: OlapServer, session: OlapSession) {
        server.updateMetadata(metadata("""{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"$CUBE"}"""), session)
        for (dim in arrayOf("Region", "Product")) {
            server.updateMetadata(metadata("""{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"$dim","ownerUniqueName":"$CUBE"}"""), session)
        }
        server.updateMetadata(metadata("""{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"$CUBE","properties":{"dataType":"decimal"}}"""), session)
        server.updateMetadata(metadata("""{"type":"updateMetadata.v1","action":"create","metadataType":"Member","name":"","ownerUniqueName":"$CUBE.Region",
            "items":[{"type":"member.v1","name":"East"},{"type":"member.v1","name":"West"}]}"""), session)
        server.updateMetadata(metadata("""{"type":"updateMetadata.v1","action":"create","metadataType":"Member","name":"","ownerUniqueName":"$CUBE.Product",
            "items":[{"type":"member.v1","name":"Apple"},{"type":"member.v1","name":"Pear"}]}"""), session)
    }

    // Amount, Region, Product
    private val rows = listOf(
        arrayOf<Any?>(BigDecimal("10.5"), "East", "Apple"),
        arrayOf<Any?>(BigDecimal("20"), "West", "Apple"),
        arrayOf<Any?>(BigDecimal("-3.25"), "East", "Pear")
    )

    @Test
    fun rowsWrittenThroughTheServerAreReadBackByQuery() {
        openServer().use { server ->
            assertTrue(server.currentNode() is ReplicationNone)
            val session = OlapSession(CUBE)
            defineCube(server, session)
            assertEquals(listOf(CUBE), server.getCubes())

            val saveInfo = SaveCommandInfoV2().addMeasures("Amount").addDimensions("Region", "Product")
            server.write(saveInfo, rows.map { it.clone() }.iterator(), session)
            assertEquals(3L, server.getRowCount(CUBE))

            val east = server.query(SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount").addFilter("Region", "East"), session)
            assertEquals(listOf("East|Apple|10.5", "East|Pear|-3.25"), resultRows(east), east)

            val all = server.query(SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount"), session)
            assertEquals(listOf("East|Apple|10.5", "East|Pear|-3.25", "West|Apple|20"), resultRows(all), all)
        }
    }

    @Test
    fun functionsRunThroughTheDefaultFunctionManager() {
        openServer().use { server ->
            defineCube(server, OlapSession(CUBE))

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

    /**
     * query的JSON结果：首行为元数据，其后每行为一个数组（度量在前，维度在后）。维度成员在某列首次出现时写为"序号:名称"，
     * 之后只写序号；读成"维度..|度量"并排序
     */
    private fun resultRows(json: String): List<String> {
        val lines = json.lines().map { it.trim() }.filter { it.startsWith("[") }
        val names = HashMap<Pair<Int, Int>, String>()
        return lines.map { line ->
            val values = JsonHelper.mapper.readValue(line, List::class.java)
            val amount = BigDecimal(values[0].toString()).stripTrailingZeros().toPlainString()
            val members = values.drop(1).mapIndexed { column, value ->
                if (value is String) {
                    val (index, name) = value.split(":", limit = 2)
                    names[column to index.toInt()] = name
                    name
                } else names.getValue(column to (value as Number).toInt())
            }
            (members + amount).joinToString("|")
        }.sorted()
    }

    companion object {
        private const val CUBE = "Sales"
    }
}
