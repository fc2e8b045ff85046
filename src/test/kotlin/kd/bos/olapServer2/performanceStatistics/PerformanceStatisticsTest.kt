/*
 * Checks the per-command statistics. The first test runs a write and then a filtered query through
 * an OlapServer, reading the session's context after each command for its final state, transaction
 * version and result count. The second test runs the benchmark task builder and checks the profile
 * file it writes.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.File

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.write
import kd.bos.olapServer2.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 性能统计：OlapServer为每条命令建的CommandContext记下各状态；基准测试的立方体以旧版cube.json定义，由旧版服务CubeFactory的替身升级
 */
class PerformanceStatisticsTest {
    @TempDir
    lateinit var root: File

    /**
     * Finds the resultCount entry among the context's state pairs and returns its value; first
     * throws NoSuchElementException if no such entry exists.
     */
    private fun ICommandContext.count() = first { it.first == CommandExecuteState.resultCount }.second

    @Test
    fun serverCommandsRecordTheirStatesInTheSessionContext() {
        openServer(root).use { server ->
            val session = OlapSession("Sales")
            defineCube(server, session, mapOf("Region" to listOf("East", "West")))
            write(server, session, arrayOf("Region"), "1,East", "2,West")
            // Captured right after the write; the later assertions read session.context again,
            // which by then reflects the query.
            val written = session.context!!
            assertEquals(CommandExecuteState.end, written.getState())
            assertEquals(server.getTransactionVersion("Sales"), written.transactionVersion)
            // Both written rows are counted.
            assertEquals(2L, written.count())
            server.query(SelectCommandInfo().addDims("Region").addMeasures("Amount").addFilter("Region", "East"), session)
            assertEquals(CommandExecuteState.end, session.context!!.getState())
            // Only the East row passes the filter, so the query's count is 1.
            assertEquals(1L, session.context!!.count())
        }
    }

    @Test
    fun benchmarkTasksWriteTheirThroughputsToTheProfile() {
        val olap = File(root, "olap").apply { mkdirs() }
        BenchmarkTaskBuilder(root.path, olap.path, true).use { it.run(OlapSession("")) }
        val profile = JsonHelper.mapper.readTree(File(root, "olaplogs/profile/benchmark.profile"))
        // The profile must hold exactly 16 entries, each a positive number; the whole tree is
        // printed on failure.
        assertTrue(profile.size() == 16 && profile.all { it.asLong() > 0 }, profile.toString())
    }
}
