/*
 * Runs the program's main on a new directory, feeding it commands through standard input and
 * capturing standard output. The commands are the example file's lines with example/ paths made
 * absolute. Then come two OLAP-level function calls under cube "-", a save from a file that does
 * not exist, and a rowCount command. The assertions check the fixed positions of each answer in
 * the output.
 */
package kd.bos.olapServer2.server

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * 程序入口：在新目录上启动（带GC），读入README的示例命令（建cube、保存两行、查询），打印两行结果；
 * cube为-的行在OLAP级执行函数；出错的命令打印错误后继续
 */
class OlapServerMainTest {
    @TempDir
    lateinit var root: File

    @Test
    fun exampleCommandsPrintTheTwoSavedRows() {
        // 测试的工作目录为target，示例在项目根目录的example下
        val project = File("").absoluteFile.parentFile
        val commands = File(project, "example/commands.txt").readLines().map { line ->
            line.split(" ").joinToString(" ") { if (it.startsWith("example/")) File(project, it).path else it }
        } + listOf("getMetadataNames" to """{"path":"","children":"true"}""", "getThreadTraces" to "{}").map { (name, parameters) ->
            "- " + File(root, "$name.json").apply { writeText("""{"type":"function.v1","name":"$name","parameters":$parameters}""") }.path
        } + "Sales ${File(project, "example/missing.json").path}" + "rowCount Sales"
        val out = ByteArrayOutputStream()
        // Standard input and output are global, so both are restored in finally even if main
        // throws.
        val (oldIn, oldOut) = System.`in` to System.out
        try {
            System.setIn(ByteArrayInputStream(commands.joinToString("\n").toByteArray()))
            System.setOut(PrintStream(out, true, "UTF-8"))
            main(arrayOf(File(root, "olap").path))
        } finally {
            System.setIn(oldIn)
            System.setOut(oldOut)
        }
        val lines = out.toString("UTF-8").lines()
        // The first five commands each answer "ok".
        assertEquals(List(5) { "ok" }, lines.take(5))
        // Query rows list the measure first, then "position:name" for each member on its first
        // appearance.
        assertEquals(listOf("[10.5,\"0:East\"]", "[20,\"1:West\"]"), lines.filter { it.startsWith("[") })
        // Output ends with a newline, so the last of the five lines is empty. Before it come
        // names, traces, the error line and the row count "2".
        val (names, traces) = lines.takeLast(5)
        assertEquals("{\"children\":\"Sales\"}", names)
        assertTrue(traces.contains("OlapGcThread-"))
        assertEquals(listOf("error:", "2"), lines.takeLast(3).take(2).map { it.substringBefore(' ') })
    }
}
