/*
 * Runs a server with gc enabled, fills a cube and creates a sandbox, then waits until gc has
 * emptied the list of loaded workspaces. It then checks that the sandbox can no longer be queried,
 * while the cube reloads from its files with its last-written rows and its replication plugin. The
 * gc and unload settings are global statics, so they are saved, shortened for the test and
 * restored in finally whatever the outcome.
 */
package kd.bos.olapServer2.storages.gc

import java.io.File

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.replication.OlapReplicationMasterPlugin
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.command
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.sandboxs.SandboxWorkspaceCollection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * OlapServer(startGC=true)按周期运行OlapWorkspace.gc：卸载超时未用的cube工作空间和沙箱；再次访问时cube从文件重新加载，
 * 程序在ReplicationWorkspace中注册的复制插件随加载为cube建立插件
 */
class GcTest {
    @TempDir
    lateinit var root: File

    @Test
    fun gcUnloadsIdleCubesAndSandboxesAndTheRowsRemain() {
        val period = OlapWorkspace.gcTimePeriod
        val unload = OlapWorkspace.cubeWorkspaceUnloadTimeout
        val sandboxUnload = SandboxWorkspaceCollection.SandCubeWorkspaceUnloadTimeout
        // The test relies on a period of 1 and timeouts of 0 and -1 letting an early gc pass
        // unload both the cube workspace and the sandbox.
        OlapWorkspace.gcTimePeriod = 1
        OlapWorkspace.cubeWorkspaceUnloadTimeout = 0
        SandboxWorkspaceCollection.SandCubeWorkspaceUnloadTimeout = -1
        try {
            val conf = File(root, "conf").apply { mkdirs() }
            OlapServer(File(root, "olap").absolutePath, true, 1, ReplicationContext(0, conf.absolutePath)).use { server ->
                server.start()
                val cube = OlapSession("Sales")
                defineCube(server, cube, mapOf("Region" to listOf("East", "West"), "Product" to listOf("Apple", "Pear")))
                // Each pass overwrites the same two cells, so only i = 3 survives: East|Apple gets
                // 3 and West|Pear gets 3 * 10 = 30, as asserted below.
                for (i in 1..3) write(server, cube, arrayOf("Region", "Product"), "$i,East,Apple", "${i * 10},West,Pear")
                server.updateMetadata(command("""{"type":"updateMetadata.v1","action":"create","metadataType":"Sandbox","name":"sb1","ownerUniqueName":"Sales"}"""), OlapSession("Sales", "sb1"))

                val deadline = System.currentTimeMillis() + 20_000
                // Polls every 100 ms for up to 20 s; the assertion after the loop turns a gc that
                // never runs into a failure instead of a hang.
                while (server.olapWorkspace.loadedWorkspaces.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
                assertTrue(server.olapWorkspace.loadedWorkspaces.isEmpty())

                val select = SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount")
                // Once unloaded, the sandbox cannot be queried, while the cube query below loads
                // the cube again from disk.
                assertThrows(OlapRuntimeException::class.java) { server.query(select, OlapSession("Sales", "sb1")) }
                assertEquals(listOf("East|Apple|3", "West|Pear|30"), resultRows(server.query(select, cube)))
                // single() also fails if reloading attached more or fewer than one plugin.
                assertTrue(server.olapWorkspace.getCubeWorkspace("Sales").plugins.single() is OlapReplicationMasterPlugin.CubeReplicationMasterPlugin)
            }
        } finally {
            OlapWorkspace.gcTimePeriod = period
            OlapWorkspace.cubeWorkspaceUnloadTimeout = unload
            SandboxWorkspaceCollection.SandCubeWorkspaceUnloadTimeout = sandboxUnload
        }
    }
}
