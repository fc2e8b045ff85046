/*
 * Holds benchmark results as mutable Long fields: write and update times, then throughput figures
 * for query, computing, CPU, memory and IO runs, each paired with a multi- variant.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.Serializable

/**
 * Every field starts at 0, which cannot be told apart from a measured zero.
 */
class BenchmarkThroughput: Serializable {
    var writeTime                   = 0L
    var updateTime                  = 0L

    var queryThroughput             = 0L
    var multiQueryThroughput        = 0L

    var aggComputingThroughput      = 0L
    var multiAggComputingThroughput = 0L
    var felComputingThroughput      = 0L
    var multiFelComputingThroughput = 0L
    var cpuThroughput               = 0L
    var multiCPUThroughput          = 0L

    var memoryRandomThroughput      = 0L
    var memoryOrderThroughput       = 0L
    var multiMemoryRandomThroughput = 0L
    var multiMemoryOrderThroughput  = 0L

    var ioOrderThroughput           = 0L
    var multiIoOrderThroughput      = 0L
}
