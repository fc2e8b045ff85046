package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ImmutableAndOrBitmap2Test {
    private class LongArrayBitmap(private val values: LongArray) : IImmutableBitmap {
        override fun get(index: Long): Long = values[index.toInt()]
    }

    private val x = LongArrayBitmap(longArrayOf(0L, -1L, 0b1100L, 0L))
    private val y = LongArrayBitmap(longArrayOf(-1L, 0b1010L, 0b1010L, 0L))

    @Test
    fun andCombinesEachLongWithBitwiseAnd() {
        val bitmap = ImmutableAndBitmap2(x, y)
        assertEquals(listOf(0L, 0b1010L, 0b1000L, 0L), (0L..3L).map { bitmap[it] })
    }

    @Test
    fun orCombinesEachLongWithBitwiseOr() {
        val bitmap = ImmutableOrBitmap2(x, y)
        assertEquals(listOf(-1L, -1L, 0b1110L, 0L), (0L..3L).map { bitmap[it] })
    }
}
