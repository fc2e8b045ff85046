/*
 * Ignores the index and returns a new, distinct plain Any each call.
 */
package kd.bos.olapServer2.performanceStatistics

object BenchmarkTaskBuilderCommandMultiThreadClosure3: (Int)->Any
{
    override fun invoke(p1: Int): Any = Any()
}
