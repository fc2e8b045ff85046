/*
 * Base for named benchmark tasks: init and close do nothing unless overridden, while execute and
 * getStatisticCount are required.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable

/// <summary>
/// Базовый класс для тестирования
/// </summary>
abstract class BenchmarkTask(val name: String, val ctx: BenchmarkContext) : Closeable {

    open fun init() {
    }

    abstract fun execute()

    abstract fun getStatisticCount(): Long

    override fun close() {
    }
}
