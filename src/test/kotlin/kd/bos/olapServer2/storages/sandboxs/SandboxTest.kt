/*
 * Builds a Sales cube with two rows and creates sandbox sb1. It then checks that a member added,
 * rows written and queries run in the sandbox session see the cube's data merged with the
 * sandbox's changes, while the cube session still sees only its own. Dropping the sandbox makes
 * later sandbox queries fail with a fixed message.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.File

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.command
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 沙箱：以updateMetadata(metadataType=Sandbox)建立，会话带沙箱标识时元数据、写入、查询只作用于沙箱，cube本身不变
 */
class SandboxTest {
    @TempDir
    lateinit var root: File

    @Test
    fun metadataWritesAndQueriesInASandboxStayApartFromTheCube() {
        openServer(root).use { server ->
            val cube = OlapSession("Sales")
            val sandbox = OlapSession("Sales", "sb1")
            val dims = arrayOf("Region", "Product")
            defineCube(server, cube, mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear")))
            write(server, cube, dims, "10,East,Apple", "20,West,Apple")
            server.updateMetadata(command(sandboxJson("create")), sandbox)

            server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Member","name":"","ownerUniqueName":"Sales.Region",
                "items":[{"type":"member.v1","name":"North"}]}"""), sandbox)
            val names = FunctionCommandInfo("getMetadataNames").apply {
                parameters["path"] = "Region"
                parameters["children"] = "true"
            }
            // getMetadataNames returns the children as one newline-separated string; North,
            // created only in the sandbox, follows the cube's own members.
            assertEquals(listOf("East", "West", "North"), server.executeFunction(names, sandbox)["children"]!!.lines())
            assertEquals(listOf("East", "West"), server.getMembers("Sales", "Region").map { it["name"] }.toList())

            // East|Apple改已有行，West|Pear为沙箱新增行
            write(server, sandbox, dims, "5,West,Pear", "1,East,Apple")
            val all = SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount")
            // In the merged view East|Apple is the sandbox's 1 instead of the cube's 10,
            // West|Apple 20 comes from the cube, and West|Pear exists only in the sandbox.
            assertEquals(listOf("East|Apple|1", "West|Apple|20", "West|Pear|5"), resultRows(server.query(all, sandbox)))
            assertEquals(listOf("West|Apple|20", "West|Pear|5"),
                resultRows(server.query(SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount").addFilter("Region", "West"), sandbox)))
            assertEquals(listOf("East|Apple|10", "West|Apple|20"), resultRows(server.query(all, cube)))

            server.updateMetadata(command(sandboxJson("drop")), sandbox)
            val ex = assertThrows(OlapRuntimeException::class.java) { server.query(all, sandbox) }
            // The message names the cube and the missing sandbox.
            assertEquals("[Sales]中不存在[sb1]", ex.message)
        }
    }

    /**
     * Create and drop use the same name and owner, so the drop removes exactly the sandbox created
     * earlier.
     */
    private fun sandboxJson(action: String) =
        """{"type":"updateMetadata.v1","action":"$action","metadataType":"Sandbox","name":"sb1","ownerUniqueName":"Sales"}"""
}
