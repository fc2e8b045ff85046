/*
 * Each instance counts calls for one waiting loop. spinOnce escalates with that count, from busy
 * work to yielding to occasional sleeps.
 */
package kd.bos.olapServer2.collections

/**
 * 自旋等待：前几次忙等（每次加倍），之后让出 CPU，定期休眠 1 毫秒
 * 用于 CAS 重试循环中，减少无谓的 CPU 占用
 */
class SpinWait {
    private var _count = 0

    @Volatile
    private var _sink = 0

    fun spinOnce() {
        if (_count < yieldThreshold) {
            //忙等：次数随调用次数加倍
            var sink = 0
            // The iteration count is 4 shl _count: 4 on the first call and 2048 on the tenth.
            repeat(4 shl _count) { sink += it }
            _sink = sink
        } else if ((_count - yieldThreshold) % sleepEvery == sleepEvery - 1) {
            Thread.sleep(1)
        } else {
            Thread.yield()
        }
        // At Int.MAX_VALUE the counter restarts at the threshold rather than overflowing, so it
        // stays in the yield and sleep phase.
        _count = if (_count == Int.MAX_VALUE) yieldThreshold else _count + 1
    }

    companion object {
        private const val yieldThreshold = 10
        private const val sleepEvery = 20
    }
}
