/*
 * Measures time elapsed since newStart captured System.nanoTime.
 */
package kd.bos.olapServer2.common

/**
 * 计时器
 */
class Stopwatch private constructor(private val startNanos: Long) {

    companion object {
        @JvmStatic
        fun newStart(): Stopwatch = Stopwatch(System.nanoTime())
    }

    /**
     * Integer division truncates; for example, 1,999,999 ns elapsed is reported as 1 ms.
     */
    fun toMilliSeconds(): Long = (System.nanoTime() - startNanos) / 1000_000L
}
