/*
 * Prime bucket counts for hash tables sized in Long: getPrime4Long scans odd candidates upward
 * with trial division, and expandPrime4Long doubles first and then finds the next prime, for
 * example 7 gives 14 and then 17.
 */
package kd.bos.olapServer2.collections

/**
 * 哈希表容量计算：桶数取素数，扩容时取不小于原来两倍的素数
 */
object HashHelpers {
    /** 最小的桶数 */
    private const val minPrime = 3L

    private fun isPrime(candidate: Long): Boolean {
        if (candidate < 2L) return false
        if (candidate and 1L == 0L) return candidate == 2L
        var divisor = 3L
        // Comparing with candidate / divisor avoids the overflow that divisor * divisor could
        // cause; for 9, divisor 3 passes the test and divides it.
        while (divisor <= candidate / divisor) {
            if (candidate % divisor == 0L) return false
            divisor += 2L
        }
        return true
    }

    /**
     * 取不小于 min 的素数（至少为 minPrime）
     */
    fun getPrime4Long(min: Long): Long {
        require(min >= 0L)
        // Sizes 0 to 3 give 3; setting the low bit moves an even start to the next odd, so 10
        // starts at 11.
        var candidate = if (min <= minPrime) minPrime else min or 1L
        while (!isPrime(candidate)) {
            candidate += 2L
        }
        return candidate
    }

    fun getPrime(min: Long): Long = getPrime4Long(min)

    /**
     * 扩容后的桶数：不小于 oldSize 两倍的素数
     */
    fun expandPrime4Long(oldSize: Long): Long {
        require(oldSize >= 0L)
        // Above half of Long.MAX_VALUE the size is capped rather than doubled, so the result there
        // is no longer twice oldSize.
        val newSize = if (oldSize > Long.MAX_VALUE / 2) Long.MAX_VALUE / 2 else oldSize * 2L
        return getPrime4Long(newSize)
    }
}
