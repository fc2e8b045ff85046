package kd.bos.olapServer2.performanceStatistics

import java.io.File

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.write
import kd.bos.olapServer2.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * 性能统计：OlapServer为每条命令建的CommandContext记下各状态；基准测试的立方体以旧版cube.json定义，要由旧版服务的CubeFactory升级
 */
class PerformanceStatisticsTest {
    @TempDir
    lateinit var root: File

    private fun ICommandContext.count() = first { it.first == CommandExecuteState.resultCount }.second

    @Test
    fun serverCommandsRecordTheirStatesInTheSessionContext() {
        openServer(root).use { server ->
            val session = OlapSession("Sales")
            defineCube(server, session, mapOf("Region" to listOf("East", "West")))
            write(server, session, arrayOf("Region"), "1,East", "2,West")
            val written = session.context!!
            assertEquals(CommandExecuteState.end, written.getState())
            assertEquals(server.getTransactionVersion("Sales"), written.transactionVersion)
            assertEquals(2L, written.count())
            server.query(SelectCommandInfo().addDims("Region").addMeasures("Amount").addFilter("Region", "East"), session)
            assertEquals(CommandExecuteState.end, session.context!!.getState())
            assertEquals(1L, session.context!!.count())
        }
    }

    @Test
    fun benchmarkTasksNeedTheOlderServersCubeFactory() {
        openServer(root).use {
            val olap = File(root, "olap").apply { mkdirs() }
            val ex = assertThrows<NotSupportedException> { BenchmarkTaskBuilder(root.path, olap.path, true) }
            assertEquals(Res.CubeRecoveryException_7, ex.message)
        }
    }
}
