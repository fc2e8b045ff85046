/*
 * Builds a Sales cube in a temporary directory, writes five rows, and runs select commands against
 * it. Each query goes the same way: QueryBuilder parses the command, the cube workspace opens a
 * query session, and readAll turns the reader's rows into sorted "member..|value" strings. The
 * tests cover filters, the empty result, a rejected empty filter and distinct selection. Every
 * test calls withCube, so each starts from a new directory holding the same data.
 */
package kd.bos.olapServer2.query

import java.io.File
import java.math.BigDecimal

import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.distinct
import kd.bos.olapServer2.server.TestCubes.defineCube
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 在临时目录上建cube、写入数据行，再按维度成员过滤查询（QueryBuilder解析select命令，cube工作空间的查询会话读出行）
 */
class SelectTest {
    /**
     * JUnit supplies a fresh directory for each test, so the cube built by withCube never sees
     * data from another test.
     */
    @TempDir
    lateinit var root: File

    // Amount, Region, Product, Year
    private val rows = listOf(
        arrayOf<Any?>(BigDecimal("10.5"), "East", "Apple", "Y1"),
        arrayOf<Any?>(BigDecimal("20"), "West", "Apple", "Y1"),
        arrayOf<Any?>(BigDecimal("-3.25"), "East", "Pear", "Y1"),
        arrayOf<Any?>(BigDecimal("7"), "East", "Apple", "Y2"),
        arrayOf<Any?>(BigDecimal("1.5"), "South", "Pear", "Y2")
    )

    /**
     * 建cube（维度Region/Product/Year，度量Amount）、写入rows，然后在cube工作空间上执行body
     */
    private fun withCube(body: (OlapWorkspace, CubeWorkspace) -> Unit) {
        val path = root.absolutePath
        // Metadata is read from the same path the workspace opens; in a fresh directory,
        // defineCube then adds the Sales cube.
        OlapWorkspace(OlapMetadata.ReadFrom(path), path).use { olap ->
            defineCube(olap, CUBE, mapOf("Region" to listOf("East", "West", "South", "North"), "Product" to listOf("Apple", "Pear"), "Year" to listOf("Y1", "Y2")))

            val saveInfo = SaveCommandInfoV2().addMeasures("Amount").addDimensions("Region", "Product", "Year")
            // The rows are written and body runs inside one enterRead on the cube. Clones are
            // passed, so the executor never gets the shared rows arrays that the assertions reuse.
            olap.enterRead(CUBE) { cubeWorkspace: CubeWorkspace ->
                SaveCommandExecutor(cubeWorkspace, saveInfo, rows.map { it.clone() }.iterator()).write()
                // All five rows have distinct member combinations, so the row count is 5.
                assertEquals(rows.size.toLong(), cubeWorkspace.rowCount)
                body(olap, cubeWorkspace)
            }
        }
    }

    /**
     * 读出查询结果：每行为"成员名..|度量值"，度量值按BigDecimal规范化
     */
    private fun readAll(cubeWorkspace: CubeWorkspace, reader: IQueryReader): List<String> {
        val result = ArrayList<String>()
        reader.use {
            // The fields are taken once before iterating; their current values change on each next
            // call.
            val fields = it.selectFields.toList()
            while (it.next()) {
                // A dimension field's current is a member position, turned into a name through the
                // cube metadata. A measure is normalized, so stored 10.50 and 20.00 print as 10.5
                // and 20, and a null measure prints as "null".
                result.add(fields.joinToString("|") { field ->
                    when (field) {
                        is IDimensionSelectField -> cubeWorkspace.metadata.dimensions[field.name].members[field.current].name
                        is IMeasureSelectField -> field.current?.let { v -> BigDecimal(v.toString()).stripTrailingZeros().toPlainString() } ?: "null"
                        else -> "?"
                    }
                })
            }
        }
        // Sorting makes the assertions independent of the order the reader returns rows in.
        return result.sorted()
    }

    private fun select(cubeWorkspace: CubeWorkspace, command: SelectCommandInfo): List<String> {
        val builder = QueryBuilder(cubeWorkspace.metadata)
        builder.parseCommand(command)
        // The reader is wrapped by excludeSpecialMeasure, using the command's excludeNull and
        // excludeNullOrDefault flags.
        return cubeWorkspace.createQuerySession(builder.query, false).use { session ->
            readAll(cubeWorkspace, session.createReader().excludeSpecialMeasure(command.excludeNull, command.excludeNullOrDefault))
        }
    }

    @Test
    fun memberFilterReturnsOnlyMatchingRowsWithTheirValues() {
        withCube { _, cubeWorkspace ->
            val command = SelectCommandInfo().addDims("Region", "Product", "Year").addMeasures("Amount")
                .addFilter("Region", "East")
            // The East rows in sorted order; Apple|Y1 comes before Apple|Y2, and both come before
            // Pear.
            assertEquals(listOf("East|Apple|Y1|10.5", "East|Apple|Y2|7", "East|Pear|Y1|-3.25"), select(cubeWorkspace, command))

            // 两个维度的过滤为and关系，同一维度的多个成员为or关系
            val command2 = SelectCommandInfo().addDims("Region", "Product", "Year").addMeasures("Amount")
                .addFilter("Region", "West", "South").addFilter("Year", "Y2")
            // (West or South) and Y2: West has only a Y1 row, so only South|Pear|Y2 remains.
            assertEquals(listOf("South|Pear|Y2|1.5"), select(cubeWorkspace, command2))

            // 无过滤时返回全部行
            val all = select(cubeWorkspace, SelectCommandInfo().addDims("Region", "Product", "Year").addMeasures("Amount"))
            // Without a filter, every written row comes back.
            assertEquals(rows.size, all.size)
        }
    }

    @Test
    fun filterOnMemberWithoutDataReturnsNoRows() {
        withCube { _, cubeWorkspace ->
            val command = SelectCommandInfo().addDims("Region", "Product").addMeasures("Amount")
                .addFilter("Region", "North")
            // North is a defined member but has no rows, so the result is empty rather than an
            // error.
            assertTrue(select(cubeWorkspace, command).isEmpty())
            // 两个过滤的交集为空
            val command2 = SelectCommandInfo().addDims("Region").addMeasures("Amount")
                .addFilter("Region", "West").addFilter("Product", "Pear")
            // West has only Apple rows, so filtering on both West and Pear matches nothing.
            assertTrue(select(cubeWorkspace, command2).isEmpty())
        }
    }

    @Test
    fun filterWithoutMembersIsRejected() {
        withCube { _, cubeWorkspace ->
            val builder = QueryBuilder(cubeWorkspace.metadata)
            // A filter with an empty member list is refused while building the query, before any
            // session exists.
            assertThrows(RuntimeException::class.java) { builder.addFilter("Region", emptyList()) }
        }
    }

    @Test
    fun distinctSelectReturnsEachMemberCombinationOnce() {
        withCube { olap, cubeWorkspace ->
            fun distinct(command: SelectCommandInfo): List<String> {
                val builder = QueryBuilder(cubeWorkspace.metadata)
                builder.parseCommand(command)
                val query = builder.query
                // The reader is wrapped by distinct, using the workspace's tempPool, so repeated
                // member combinations come out once; with no measures, each line holds only member
                // names.
                return cubeWorkspace.createQuerySession(query, false).use { session ->
                    readAll(cubeWorkspace, session.createReader().distinct(olap.tempPool, cubeWorkspace.metadata, query))
                }
            }
            // 单个维度
            assertEquals(listOf("East", "South", "West"), distinct(SelectCommandInfo().addDims("Region")))
            // 多个维度：East|Apple 在Y1、Y2各有一行，只返回一次
            assertEquals(listOf("East|Apple", "East|Pear", "South|Pear", "West|Apple"),
                distinct(SelectCommandInfo().addDims("Region", "Product")))
            // 带过滤
            assertEquals(listOf("East|Apple", "East|Pear"),
                distinct(SelectCommandInfo().addDims("Region", "Product").addFilter("Region", "East")))
        }
    }

    companion object {
        /**
         * The name used both as the cube name and in the enterRead calls.
         */
        private const val CUBE = "Sales"
    }
}
