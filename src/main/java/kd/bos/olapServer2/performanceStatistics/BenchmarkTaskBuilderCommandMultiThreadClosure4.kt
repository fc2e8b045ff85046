/*
 * Adapts a no-argument Long producer to a one-argument function, ignoring the argument.
 */
package kd.bos.olapServer2.performanceStatistics

class BenchmarkTaskBuilderCommandMultiThreadClosure4(private val body: ()-> Long): (Any)->Long
{
    override fun invoke(p1: Any): Long = body()
}
