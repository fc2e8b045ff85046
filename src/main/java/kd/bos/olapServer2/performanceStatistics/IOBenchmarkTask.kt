/*
 * Measures disk throughput by copying a generated source file and deleting each copy. init writes
 * the source only once. Clones share its path and the file counter, so they skip the write and
 * still give their copies distinct names. close removes the whole benchmark directory, including
 * the source.
 */
package kd.bos.olapServer2.performanceStatistics

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools

class IOBenchmarkTask(name: String, private val fileNumber: AtomicInteger, ctx: BenchmarkContext) : BenchmarkTask(name, ctx) {

    override fun getStatisticCount(): Long {
        return 256L
    }

    private val ioBenchmarkPath: Path = Paths.get(ctx.dataProvaider.benchmarkPath, "hardware")
    private val fileName: String = "IOBenchmark.profile"
    private var sourceFile: Path? = null
    private val fileSize = 256 * 1024 * 1024

    override fun init() {
        if (sourceFile == null) {
            ioBenchmarkPath.toFile().takeIf {
                !it.exists()
            }?.also {
                it.mkdirs()
            }
            sourceFile = Paths.get(ioBenchmarkPath.toString(), fileName)
            Files.newOutputStream(sourceFile).use {
                val buffer = ByteArray(1024) { (it % 2).toByte() }
                // The closed range includes fileSize, so 262,145 blocks of 1,024 bytes are
                // written.
                for (i in 0..fileSize step buffer.size) {
                    it.write(buffer)
                }
            }
        }
    }

    override fun execute() {
        // The shared counter gives every copy, across all clones, its own file name.
        Files.copy(sourceFile, Paths.get(ioBenchmarkPath.toString(), fileName + fileNumber.incrementAndGet() + ".copy.profile"), StandardCopyOption.REPLACE_EXISTING).toFile().delete()
    }

    override fun close() {
        FileTools.deleteDir(ioBenchmarkPath.toFile())
    }

    fun clone(): IOBenchmarkTask {
        return IOBenchmarkTask(name, fileNumber, ctx).also {
            it.sourceFile = sourceFile
        }
    }
}
