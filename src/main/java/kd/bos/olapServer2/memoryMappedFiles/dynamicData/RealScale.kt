/*
 * Counts how many of a fixed-point long's last scale digits remain after trailing zeros are
 * dropped, for scales 0 to 15. getLen picks one function per scale, and each tests value modulo
 * 10, 100 and so on up to 10^scale. The first nonzero remainder gives scale minus the number of
 * trailing zeros. Negative values get the same answer as their magnitude, since Kotlin's % keeps
 * the dividend's sign and only the test against zero matters.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

/**
 * 按小数位数计算去掉末尾0后的有效小数位数
 */
internal object RealScale {

    /**
     * 获取去掉末尾0后的有效小数位数
     * scale 仅支持0~15
     */
    fun getLen(value:Long, scale:Int):Int{
        // Scale 0 has no fractional digits; any scale outside 0 to 15 throws a RuntimeException
        // with no message.
        return when(scale){
            0 -> 0
            1 -> getLenAs1Scale(value)
            2 -> getLenAs2Scale(value)
            3 -> getLenAs3Scale(value)
            4 -> getLenAs4Scale(value)
            5 -> getLenAs5Scale(value)
            6 -> getLenAs6Scale(value)
            7 -> getLenAs7Scale(value)
            8 -> getLenAs8Scale(value)
            9 -> getLenAs9Scale(value)
            10 -> getLenAs10Scale(value)
            11 -> getLenAs11Scale(value)
            12 -> getLenAs12Scale(value)
            13 -> getLenAs13Scale(value)
            14 -> getLenAs14Scale(value)
            15 -> getLenAs15Scale(value)
            else -> throw RuntimeException()
        }
    }

    /**
     * For example, 25 (2.5) gives 1 and 20 (2.0) gives 0.
     */
    private fun getLenAs1Scale(value:Long):Int{
        return  when {
            value % 10L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 1230 (12.30) has a zero remainder for %10 but not for %100, so it gives 1; 1200
     * gives 0.
     */
    private fun getLenAs2Scale(value:Long):Int{
        return when{
            value % 10L != 0L -> 2
            value % 100L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 1500 (1.500) has zero remainders for %10 and %100, but %1000 leaves 500, so it
     * gives 1.
     */
    private fun getLenAs3Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 3
            value % 100L != 0L -> 2
            value % 1000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * Each branch tests one more trailing zero: 12340 (1.2340) has a zero remainder for %10 but
     * %100 leaves 40, so it gives 3.
     */
    private fun getLenAs4Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 4
            value % 100L != 0L -> 3
            value % 1_000L != 0L -> 2
            value % 10_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * A whole number such as 300000 (3.00000) is divisible by every power up to 100000 and falls
     * through to 0.
     */
    private fun getLenAs5Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 5
            value % 100L != 0L -> 4
            value % 1_000L != 0L -> 3
            value % 10_000L != 0L -> 2
            value % 100_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 1250000 (1.250000) first leaves a nonzero remainder, 50000, at %100000, so it
     * gives 2 digits for .25.
     */
    fun getLenAs6Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 6
            value % 100L != 0L -> 5
            value % 1_000L != 0L -> 4
            value % 10_000L != 0L -> 3
            value % 100_000L != 0L -> 2
            value % 1_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * A value with no trailing zero, such as 5 (0.0000005), stops at the first branch and returns
     * the full 7.
     */
    private fun getLenAs7Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 7
            value % 100L != 0L -> 6
            value % 1_000L != 0L -> 5
            value % 10_000L != 0L -> 4
            value % 100_000L != 0L -> 3
            value % 1_000_000L != 0L -> 2
            value % 10_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 123456780 (1.23456780) has a zero remainder for %10 but %100 leaves 80, so it
     * gives 7.
     */
    private fun getLenAs8Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 8
            value % 100L != 0L -> 7
            value % 1_000L != 0L -> 6
            value % 10_000L != 0L -> 5
            value % 100_000L != 0L -> 4
            value % 1_000_000L != 0L -> 3
            value % 10_000_000L != 0L -> 2
            value % 100_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 500000000 (0.5) is divisible by every power up to 10^8, and %10^9 leaves
     * 500000000, so it gives 1.
     */
    private fun getLenAs9Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 9
            value % 100L != 0L -> 8
            value % 1_000L != 0L -> 7
            value % 10_000L != 0L -> 6
            value % 100_000L != 0L -> 5
            value % 1_000_000L != 0L -> 4
            value % 10_000_000L != 0L -> 3
            value % 100_000_000L != 0L -> 2
            value % 1_000_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 12000000000 (1.2) has a zero remainder for %10^9, and %10^10 leaves 2000000000,
     * so it gives 1.
     */
    private fun getLenAs10Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 10
            value % 100L != 0L -> 9
            value % 1_000L != 0L -> 8
            value % 10_000L != 0L -> 7
            value % 100_000L != 0L -> 6
            value % 1_000_000L != 0L -> 5
            value % 10_000_000L != 0L -> 4
            value % 100_000_000L != 0L -> 3
            value % 1_000_000_000L != 0L -> 2
            value % 10_000_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 300 (0.00000000300) first leaves a nonzero remainder at %1000, so it gives 9.
     */
    private fun getLenAs11Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 11
            value % 100L != 0L -> 10
            value % 1_000L != 0L -> 9
            value % 10_000L != 0L -> 8
            value % 100_000L != 0L -> 7
            value % 1_000_000L != 0L -> 6
            value % 10_000_000L != 0L -> 5
            value % 100_000_000L != 0L -> 4
            value % 1_000_000_000L != 0L -> 3
            value % 10_000_000_000L != 0L -> 2
            value % 100_000_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, -7 gives 12, because -7 % 10 is -7, which is nonzero like 7 % 10.
     */
    private fun getLenAs12Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 12
            value % 100L != 0L -> 11
            value % 1_000L != 0L -> 10
            value % 10_000L != 0L -> 9
            value % 100_000L != 0L -> 8
            value % 1_000_000L != 0L -> 7
            value % 10_000_000L != 0L -> 6
            value % 100_000_000L != 0L -> 5
            value % 1_000_000_000L != 0L -> 4
            value % 10_000_000_000L != 0L -> 3
            value % 100_000_000_000L != 0L -> 2
            value % 1_000_000_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * Exactly 10^13 (1.0) leaves a zero remainder in every branch, including %10^13, and returns
     * 0.
     */
    private fun getLenAs13Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 13
            value % 100L != 0L -> 12
            value % 1_000L != 0L -> 11
            value % 10_000L != 0L -> 10
            value % 100_000L != 0L -> 9
            value % 1_000_000L != 0L -> 8
            value % 10_000_000L != 0L -> 7
            value % 100_000_000L != 0L -> 6
            value % 1_000_000_000L != 0L -> 5
            value % 10_000_000_000L != 0L -> 4
            value % 100_000_000_000L != 0L -> 3
            value % 1_000_000_000_000L != 0L -> 2
            value % 10_000_000_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 40000000000000 (0.4) is divisible up to 10^13, and %10^14 leaves 4*10^13, so it
     * gives 1.
     */
    private fun getLenAs14Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 14
            value % 100L != 0L -> 13
            value % 1_000L != 0L -> 12
            value % 10_000L != 0L -> 11
            value % 100_000L != 0L -> 10
            value % 1_000_000L != 0L -> 9
            value % 10_000_000L != 0L -> 8
            value % 100_000_000L != 0L -> 7
            value % 1_000_000_000L != 0L -> 6
            value % 10_000_000_000L != 0L -> 5
            value % 100_000_000_000L != 0L -> 4
            value % 1_000_000_000_000L != 0L -> 3
            value % 10_000_000_000_000L != 0L -> 2
            value % 100_000_000_000_000L != 0L -> 1
            else -> 0
        }
    }

    /**
     * For example, 1500000000000000 (1.5) is divisible up to 10^14, and %10^15 leaves 5*10^14, so
     * it gives 1.
     */
    private fun getLenAs15Scale(value:Long):Int{
        return  when{
            value % 10L != 0L -> 15
            value % 100L != 0L -> 14
            value % 1_000L != 0L -> 13
            value % 10_000L != 0L -> 12
            value % 100_000L != 0L -> 11
            value % 1_000_000L != 0L -> 10
            value % 10_000_000L != 0L -> 9
            value % 100_000_000L != 0L -> 8
            value % 1_000_000_000L != 0L -> 7
            value % 10_000_000_000L != 0L -> 6
            value % 100_000_000_000L != 0L -> 5
            value % 1_000_000_000_000L != 0L -> 4
            value % 10_000_000_000_000L != 0L -> 3
            value % 100_000_000_000_000L != 0L -> 2
            value % 1_000_000_000_000_000L != 0L -> 1
            else -> 0
        }
    }
}
