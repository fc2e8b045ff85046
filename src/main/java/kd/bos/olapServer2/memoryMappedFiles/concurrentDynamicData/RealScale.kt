/*
 * Counts the fractional digits a long still needs when read as an unscaled number with scale
 * decimal places, that is, scale minus its trailing decimal zeros, never below 0. Each scale from
 * 1 to 15 has its own unrolled helper that tests the remainders by 10, 100 and so on. The first
 * nonzero remainder decides the answer, and if all are zero the result is 0.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

object RealScale {
    /**
     * Scale 0 yields 0, and any scale outside 0..15 throws a RuntimeException with no message. A
     * value of 0 gives 0 for every scale, since every remainder is zero.
     */
    fun getLen(value: Long, scale: Int): Int {
        return when (scale) {
            0 -> 0
            1 -> value.getLenAs1Scale()
            2 -> value.getLenAs2Scale()
            3 -> value.getLenAs3Scale()
            4 -> value.getLenAs4Scale()
            5 -> value.getLenAs5Scale()
            6 -> value.getLenAs6Scale()
            7 -> value.getLenAs7Scale()
            8 -> value.getLenAs8Scale()
            9 -> value.getLenAs9Scale()
            10 -> value.getLenAs10Scale()
            11 -> value.getLenAs11Scale()
            12 -> value.getLenAs12Scale()
            13 -> value.getLenAs13Scale()
            14 -> value.getLenAs14Scale()
            15 -> value.getLenAs15Scale()
            else -> throw RuntimeException()
        }
    }

    /**
     * Example: 31 (3.1) gives 1, while 30 (3.0) gives 0.
     */
    private fun Long.getLenAs1Scale() = if (this % 10L != 0L) 1 else 0

    /**
     * Example: 150 (1.50) has a zero remainder by 10 but not by 100, so it gives 1.
     */
    private fun Long.getLenAs2Scale() = if (this % 10L != 0L) 2
    else if (this % 100L != 0L) 1 else 0

    private fun Long.getLenAs3Scale() = if (this % 10L != 0L) 3
    else if (this % 100L != 0L) 2
    else if (this % 1000L != 0L) 1 else 0

    private fun Long.getLenAs4Scale() = if (this % 10L != 0L) 4
    else if (this % 100L != 0L) 3
    else if (this % 1000L != 0L) 2
    else if (this % 10000L != 0L) 1 else 0

    private fun Long.getLenAs5Scale() = if (this % 10L != 0L) 5
    else if (this % 100L != 0L) 4
    else if (this % 1000L != 0L) 3
    else if (this % 10000L != 0L) 2
    else if (this % 100000L != 0L) 1 else 0

    /**
     * Kotlin's % keeps the dividend's sign, but only zero versus nonzero is tested, so negatives
     * work: -2000500 (-2.000500) first has a nonzero remainder at 1000 and gives 4. Unlike the
     * other helpers, this one is not private.
     */
    fun Long.getLenAs6Scale() = if (this % 10L != 0L) 6
    else if (this % 100L != 0L) 5
    else if (this % 1000L != 0L) 4
    else if (this % 10000L != 0L) 3
    else if (this % 100000L != 0L) 2
    else if (this % 1000000L != 0L) 1 else 0

    private fun Long.getLenAs7Scale() = if (this % 10L != 0L) 7
    else if (this % 100L != 0L) 6
    else if (this % 1000L != 0L) 5
    else if (this % 10000L != 0L) 4
    else if (this % 100000L != 0L) 3
    else if (this % 1000000L != 0L) 2
    else if (this % 10000000L != 0L) 1 else 0

    /**
     * Example: 100000000 (1.00000000) leaves zero remainders through 10^8 and gives 0.
     */
    private fun Long.getLenAs8Scale() = if (this % 10L != 0L) 8
    else if (this % 100L != 0L) 7
    else if (this % 1000L != 0L) 6
    else if (this % 10000L != 0L) 5
    else if (this % 100000L != 0L) 4
    else if (this % 1000000L != 0L) 3
    else if (this % 10000000L != 0L) 2
    else if (this % 100000000L != 0L) 1 else 0

    /**
     * Example: 1500000000 (1.500000000) first has a nonzero remainder at 10^9, giving 1.
     */
    private fun Long.getLenAs9Scale() = if (this % 10L != 0L) 9
    else if (this % 100L != 0L) 8
    else if (this % 1000L != 0L) 7
    else if (this % 10000L != 0L) 6
    else if (this % 100000L != 0L) 5
    else if (this % 1000000L != 0L) 4
    else if (this % 10000000L != 0L) 3
    else if (this % 100000000L != 0L) 2
    else if (this % 1000000000L != 0L) 1 else 0

    private fun Long.getLenAs10Scale() = if (this % 10L != 0L) 10
    else if (this % 100L != 0L) 9
    else if (this % 1000L != 0L) 8
    else if (this % 10000L != 0L) 7
    else if (this % 100000L != 0L) 6
    else if (this % 1000000L != 0L) 5
    else if (this % 10000000L != 0L) 4
    else if (this % 100000000L != 0L) 3
    else if (this % 1000000000L != 0L) 2
    else if (this % 10000000000L != 0L) 1 else 0

    private fun Long.getLenAs11Scale() = if (this % 10L != 0L) 11
    else if (this % 100L != 0L) 10
    else if (this % 1000L != 0L) 9
    else if (this % 10000L != 0L) 8
    else if (this % 100000L != 0L) 7
    else if (this % 1000000L != 0L) 6
    else if (this % 10000000L != 0L) 5
    else if (this % 100000000L != 0L) 4
    else if (this % 1000000000L != 0L) 3
    else if (this % 10000000000L != 0L) 2
    else if (this % 100000000000L != 0L) 1 else 0

    /**
     * Example: 120 (0.000000000120) is nonzero modulo 100, giving 11.
     */
    private fun Long.getLenAs12Scale() = if (this % 10L != 0L) 12
    else if (this % 100L != 0L) 11
    else if (this % 1000L != 0L) 10
    else if (this % 10000L != 0L) 9
    else if (this % 100000L != 0L) 8
    else if (this % 1000000L != 0L) 7
    else if (this % 10000000L != 0L) 6
    else if (this % 100000000L != 0L) 5
    else if (this % 1000000000L != 0L) 4
    else if (this % 10000000000L != 0L) 3
    else if (this % 100000000000L != 0L) 2
    else if (this % 1000000000000L != 0L) 1 else 0

    private fun Long.getLenAs13Scale() = if (this % 10L != 0L) 13
    else if (this % 100L != 0L) 12
    else if (this % 1000L != 0L) 11
    else if (this % 10000L != 0L) 10
    else if (this % 100000L != 0L) 9
    else if (this % 1000000L != 0L) 8
    else if (this % 10000000L != 0L) 7
    else if (this % 100000000L != 0L) 6
    else if (this % 1000000000L != 0L) 5
    else if (this % 10000000000L != 0L) 4
    else if (this % 100000000000L != 0L) 3
    else if (this % 1000000000000L != 0L) 2
    else if (this % 10000000000000L != 0L) 1 else 0

    /**
     * Example: 700 gives 12, since its remainder modulo 1000 is the first nonzero one.
     */
    private fun Long.getLenAs14Scale() = if (this % 10L != 0L) 14
    else if (this % 100L != 0L) 13
    else if (this % 1000L != 0L) 12
    else if (this % 10000L != 0L) 11
    else if (this % 100000L != 0L) 10
    else if (this % 1000000L != 0L) 9
    else if (this % 10000000L != 0L) 8
    else if (this % 100000000L != 0L) 7
    else if (this % 1000000000L != 0L) 6
    else if (this % 10000000000L != 0L) 5
    else if (this % 100000000000L != 0L) 4
    else if (this % 1000000000000L != 0L) 3
    else if (this % 10000000000000L != 0L) 2
    else if (this % 100000000000000L != 0L) 1 else 0

    /**
     * The largest divisor, 10^15, still fits in a Long. Example: 1 (10^-15) is nonzero at the
     * first test and gives 15.
     */
    private fun Long.getLenAs15Scale() = if (this % 10L != 0L) 15
    else if (this % 100L != 0L) 14
    else if (this % 1000L != 0L) 13
    else if (this % 10000L != 0L) 12
    else if (this % 100000L != 0L) 11
    else if (this % 1000000L != 0L) 10
    else if (this % 10000000L != 0L) 9
    else if (this % 100000000L != 0L) 8
    else if (this % 1000000000L != 0L) 7
    else if (this % 10000000000L != 0L) 6
    else if (this % 100000000000L != 0L) 5
    else if (this % 1000000000000L != 0L) 4
    else if (this % 10000000000000L != 0L) 3
    else if (this % 100000000000000L != 0L) 2
    else if (this % 1000000000000000L != 0L) 1 else 0
}
