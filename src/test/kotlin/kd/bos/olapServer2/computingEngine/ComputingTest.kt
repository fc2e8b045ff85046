/*
 * Runs computing.v1 commands through OlapServer.computing against a small cube and reads the
 * written cells back with query. The helper creates cube Plan with Account members A to D and
 * Entity members E1 and E2, and writes four Amount values for A and B. The tests cover Dragon
 * expressions, JavaScript expressions with listed factors and an Entity filter, multi-dimension
 * aggregation, and a Dragon parse error that must write nothing. Results are compared as
 * "account|entity|amount" strings.
 */
package kd.bos.olapServer2.computingEngine

import java.io.File

import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.server.TestCubes.command
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.server.TestCubes.openServer
import kd.bos.olapServer2.server.TestCubes.resultRows
import kd.bos.olapServer2.server.TestCubes.write
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * 计算命令（computing.v1）以JSON传入OlapServer.computing：Dragon、JavaScript公式及多维聚合的结果写回立方体，由query读回
 */
class ComputingTest {
    @TempDir
    lateinit var root: File

    /**
     * The JSON is parsed into ComputingCommandInfo by the shared TestCubes.command helper.
     */
    private fun computing(json: String): ComputingCommandInfo = command(json)

    /**
     * 建cube（维度Account/Entity，度量Amount）并写入A、B两个科目在两个实体下的值
     */
    private fun openCubeWithRows(): Pair<OlapServer, OlapSession> {
        val server = openServer(root)
        val session = OlapSession(CUBE)
        defineCube(server, session, mapOf("Account" to listOf("A", "B", "C", "D"), "Entity" to listOf("E1", "E2")))
        // The first column is Amount, then the Account and Entity members: A=10 and B=2.5 in E1,
        // A=4 and B=1 in E2.
        write(server, session, arrayOf("Account", "Entity"), "10,A,E1", "2.5,B,E1", "4,A,E2", "1,B,E2")
        return server to session
    }

    /**
     * Queries Account, Entity and Amount limited to the given accounts. Each row becomes
     * "account|entity|amount", so a cell that was never written yields no row.
     */
    private fun accounts(server: OlapServer, session: OlapSession, vararg members: String): List<String> =
        resultRows(server.query(SelectCommandInfo().addDims("Account", "Entity").addMeasures("Amount").addFilter("Account", *members), session))

    @Test
    fun dragonAndJavaScriptExpressionsWriteTheirTargetsBack() {
        val (server, session) = openCubeWithRows()
        server.use {
            // Dragon：主维度Account下的成员名即变量，也可用v('维度.成员')
            server.computing(computing("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"Amount","filter":[],
                "expressionItems":[{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A + v('Account.B') * 2"}]}"""), session)
            // C = A + B*2 gives 10 + 2.5*2 = 15 for E1 and 4 + 1*2 = 6 for E2.
            assertEquals(listOf("C|E1|15", "C|E2|6"), accounts(server, session, "C"))

            // JavaScript：因子在rightMembers中列出（读出的值可为Int/Decimal6f，以decimal()、tryToDecimal()转换），只算实体E1
            server.computing(computing("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"Amount","filter":[{"name":"Entity","values":["E1"]}],
                "expressionItems":[{"type":"express","leftMember":"D","rightMembers":["A","C"],"expression":"decimal(C).subtract(tryToDecimal(A))"}]}"""), session)
            // D = C - A is computed for E1 only: 15 - 10 = 5. E2 gets no D row.
            assertEquals(listOf("D|E1|5"), accounts(server, session, "D"))
            // The source accounts A and B are unchanged by the computations.
            assertEquals(listOf("A|E1|10", "A|E2|4", "B|E1|2.5", "B|E2|1"), accounts(server, session, "A", "B"))
        }
    }

    @Test
    fun multiDimensionAggregationSumsFactorMembersIntoTheTarget() {
        val (server, session) = openCubeWithRows()
        server.use {
            // The main dimension is empty at the top level and given per axis instead. On the
            // Account axis, C = +A -B.
            server.computing(computing("""{"type":"computing.v1","mainDimName":"","mainMeaName":"Amount","filter":[],
                "expressionItems":[{"type":"multiAgg.v1","axes":[{"mainDimName":"Account","expressionItems":[
                    {"type":"aggOprt","expressLeft":"C","expressRight":[{"name":"A","aggOprt":"+"},{"name":"B","aggOprt":"-"}]}]}]}]}"""), session)
            // For E1, 10 - 2.5 = 7.5. For E2, 4 - 1 = 3.
            assertEquals(listOf("C|E1|7.5", "C|E2|3"), accounts(server, session, "C"))
        }
    }

    @Test
    fun dragonExpressionThatDoesNotParseFailsWithTheBundleMessage() {
        val (server, session) = openCubeWithRows()
        server.use {
            val error = assertThrows<RuntimeException> {
                server.computing(computing("""{"type":"computing.v1","mainDimName":"Account","mainMeaName":"Amount","filter":[],
                    "expressionItems":[{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A + * B"}]}"""), session)
            }
            // Only the first line of the message is compared. It carries the failing expression
            // text.
            assertEquals("表达式解析失败：A + * B", error.message!!.lines()[0])
            // No C row exists afterwards, so the failed parse wrote nothing to the cube.
            assertEquals(emptyList<String>(), accounts(server, session, "C"))
        }
    }

    companion object {
        private const val CUBE = "Plan"
    }
}
