/*
 * Runs FunctionManager's default functions through OlapServer.executeFunction and exercises
 * OlapServer's catalog calls. salesCube builds cube Sales with an owner property, a blacklist
 * shield rule R1 on Product, a computed Region member Total = East - West, and three rows. The
 * tests then check each function's result map, the Res messages for bad calls, and how a
 * partition, a valid-data rule and a later write change what the server reports. Functions called
 * with the empty cube name run at Olap level rather than against a cube.
 */
package kd.bos.olapServer2.function

import java.io.File

import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.command
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * FunctionManager的默认函数经OlapServer.executeFunction执行；以及OlapServer的目录调用
 */
class FunctionsTest {
    @TempDir
    lateinit var root: File

    /**
     * 以宿主发来的function.v1命令执行
     */
    private fun OlapServer.run(name: String, cube: String = CUBE, vararg parameters: Pair<String, String>) = executeFunction(
        command<FunctionCommandInfo>("""{"type":"function.v1","name":"$name","parameters":${JsonHelper.mapper.writeValueAsString(mapOf(*parameters))}}"""), OlapSession(cube))

    /**
     * Sales：属性owner=me，屏蔽规则R1（黑名单Product），Region下的Total = East - West（屏蔽规则R1），3行数据
     */
    private fun salesCube(server: OlapServer) {
        // The metadata steps run in order. The Total member refers to rule R1, so R1 is created
        // before Total.
        val session = OlapSession(CUBE)
        defineCube(server, session, mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear")))
        server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"alter","metadataType":"Cube","name":"$CUBE","properties":{"owner":"me"}}"""), session)
        server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"AggShieldRule","name":"","ownerUniqueName":"$CUBE",
            "items":[{"type":"aggShieldRuleBlackList.v1","name":"R1","dimensions":["Product"]}]}"""), session)
        server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Member","name":"","ownerUniqueName":"$CUBE.Region",
            "items":[{"type":"member.v1","name":"Total","properties":{"aggShieldRule":"R1"},
            "factors":[{"type":"aggFactor.v1","name":"East"},{"type":"aggFactor.v1","name":"West","aggOperator":"SUBTRACT"}]}]}"""), session)
        // Writes three rows (East/Apple 10, West/Apple 20, East/Pear 5). West/Pear stays empty.
        write(server, session, arrayOf("Region", "Product"), "10,East,Apple", "20,West,Apple", "5,East,Pear")
    }

    @Test
    fun eachDefaultFunctionReturnsItsResult() {
        openServer(root).use { server ->
            salesCube(server)
            // getCubeStructure must return exactly what getCubeMetadata returns for the same cube.
            assertEquals(server.getCubeMetadata(CUBE), server.run("getCubeStructure")["cubeStructure"])
            // At Olap level, getDBStructure lists the only cube as a JSON array.
            assertEquals("""["$CUBE"]""", server.run("getDBStructure", "")["cubes"])
            assertEquals("true", server.run("isEnableDynamic", "")["isEnable"])
            // The trace output includes the thread that runs the test, because the function is
            // executed on that thread.
            assertTrue(server.run("getThreadTraces", "")["result"]!!.contains(Thread.currentThread().name))

            // 立方体级取自身属性，Olap级按path取
            assertEquals(mapOf("owner" to "me"), server.run("getProperties").toMap())
            // At Olap level the cube is chosen by the path parameter.
            assertEquals(mapOf("owner" to "me"), server.run("getProperties", "", "path" to CUBE).toMap())

            // The path has the form dimension@member. The SUBTRACT operator is reported as "-",
            // and a factor with no operator is reported as "+".
            assertEquals("""[{"name":"Total","factors":[{"name":"East","operator":"+"},{"name":"West","operator":"-"}],"aggShieldRule":"R1"}]""",
                server.run("getFactors", CUBE, "path" to "Region@Total")["result"])
            assertEquals("""[{"type":"blackList.v1","items":["Product"],"name":"R1"}]""", server.run("getAggShieldRules")["result"])
            assertEquals("[]", server.run("getValidDataRules")["result"])
            // Only North is returned, because East exists in Region.
            assertEquals("""["North"]""", server.run("getNotExistMembers", CUBE, "dimension" to "Region", "members" to """["East","North"]""")["result"])

            // Commits a report tagged "disk", so the next call can see it and the excluding call
            // can filter it out.
            server.healthReports.commit(HealthReport("R-1", CUBE, "disk", HealthReportLevel.Warning, setOf("disk"), null, 0, null))
            assertTrue(server.run("getHealthReport", "")["reports"]!!.contains("\"id\":\"R-1\""))
            assertEquals("[]", server.run("getHealthReport", "", "excludeTag" to "disk")["reports"])

            // 分区后：分区维度，压缩信息合计各分区的行数
            assertEquals(emptyMap<String, String>(), server.run("getPartition").toMap())
            // A repair of Partition with the item Region makes Region the partition dimension.
            server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"repair","metadataType":"Partition","name":"","ownerUniqueName":"$CUBE",
                "items":[{"type":"member.v1","name":"Region"}]}"""), OlapSession(CUBE))
            assertEquals("Region", server.run("getPartition")["partition"])
            // RowCount is totalled over the partitions and equals the three rows written.
            assertEquals("3", server.run("getCubeZipInfo")["RowCount"])

            // 有效数据规则：只有East有效，查询不再返回West的数据
            server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"repair","metadataType":"ValidDataRule","name":"","ownerUniqueName":"$CUBE",
                "items":[{"type":"validRule.v1","name":"V1","validSets":[{"filters":[{"name":"Region","values":["East"]}]}]}]}"""), OlapSession(CUBE))
            // The second call supplies the failure message, so a failing check shows the actual
            // rule list.
            assertTrue(server.run("getValidDataRules")["result"]!!.contains("V1"), server.run("getValidDataRules")["result"])
            // West/Apple 20 drops out of the query because only East satisfies rule V1.
            assertEquals(listOf("East|Apple|10", "East|Pear|5"), resultRows(server.query(SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount"), OlapSession(CUBE))))
        }
    }

    @Test
    fun unknownFunctionMissingParameterAndMissingCubeThrowResMessages() {
        openServer(root).use { server ->
            salesCube(server)
            // An unknown function name is reported with the Res message formatted with that name.
            assertEquals(Res.format(Res.FuntionManagerException_2, "nope"), assertThrows(RuntimeException::class.java) { server.run("nope") }.message)
            // Calling getFactors without its path parameter fails with a message.
            assertEquals(Res.FactorFunctionExecutorException_2, assertThrows(RuntimeException::class.java) { server.run("getFactors") }.message)
            // With a path but an empty cube name there is no cube workspace, so a
            // NullPointerException with the Res message is thrown.
            assertEquals(Res.CubeWorkspaceNullException, assertThrows(NullPointerException::class.java) { server.run("getFactors", "", "path" to "Region") }.message)
        }
    }

    @Test
    fun catalogCalls() {
        openServer(root).use { server ->
            salesCube(server)
            // The created member Total is listed after the members defined with the cube.
            assertEquals(listOf("East", "West", "Total"), server.getMembers(CUBE, "Region").map { it["name"] }.toList())
            // An unknown cube yields an empty list rather than an error.
            assertEquals(emptyList<Map<String, String>>(), server.getMembers("Nope", "Region").toList())
            // The cube name is returned along with the owner property set in salesCube.
            assertEquals(mapOf("name" to CUBE, "owner" to "me"), server.getCubeProperties(CUBE))
            assertEquals(3L, server.getRowCount(CUBE))

            // The write of West/Pear must raise the version and bring the row count from 3 to 4.
            val version = server.getTransactionVersion(CUBE)
            write(server, OlapSession(CUBE), arrayOf("Region", "Product"), "1,West,Pear")
            assertTrue(server.getTransactionVersion(CUBE) > version)
            assertEquals(4L, server.getRowCount(CUBE))

            val info = server.getFunctionInfo("getNotExistMembers")
            // The metadata marks members as a list parameter and dimension as a single value.
            assertEquals(listOf("dimension" to false, "members" to true), info.parameters.map { it.name to it.isList() })
        }
    }

    companion object {
        private const val CUBE = "Sales"
    }
}
