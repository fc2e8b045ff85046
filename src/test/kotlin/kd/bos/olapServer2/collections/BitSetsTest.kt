/*
 * Checks immutable and mutable bit sets in their One, Two and More forms, and the bitmap readers
 * built on IImmutableBitmap. Each bit-set rule runs over sizes around the 64 and 128 word
 * boundaries; boundaryIndexes chooses word-edge indexes valid for the size and trueIndexes reads
 * set bits back, so expectations are plain index sets. Later tests cover per-row reads from bitmap
 * words, split bitmaps switching source at a word boundary, and a bitmap derived from an int
 * column through a filter.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.NotSupportedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * 位集（One/Two/More 三种形态）与位图的规则
 */
class BitSetsTest {
    // 跨越各形态边界的大小：One(<=64)、Two(65..128)、More(>128)
    private val sizes = intArrayOf(1, 64, 65, 127, 128, 129, 300)

    /**
     * Keeps only indexes below size and drops repeats; for size 65 it gives 0, 1, 62, 63, 64.
     */
    private fun boundaryIndexes(size: Int): IntArray =
        intArrayOf(0, 1, 62, 63, 64, 65, 126, 127, 128, 129, 191, 192, size - 1)
            .filter { it in 0 until size }.distinct().toIntArray()

    private fun IImmutableBitSet.trueIndexes(): Set<Int> = (0 until size).filter { this[it] }.toSet()

    @Test
    fun createWithTrueSetsExactlyTheGivenBitsInEveryForm() {
        for (size in sizes) {
            val indexes = boundaryIndexes(size)
            val bitSet = ImmutableBitSet.createWithTrue(size, *indexes) as IImmutableBitSet
            assertEquals(indexes.toSet(), bitSet.trueIndexes(), "size=$size")
            assertEquals(size, bitSet.size)
        }
    }

    @Test
    fun createWithFalseClearsExactlyTheGivenBitsAndMasksTheTail() {
        for (size in sizes) {
            val indexes = boundaryIndexes(size)
            val bitSet = ImmutableBitSet.createWithFalse(size, *indexes)
            assertEquals((0 until size).toSet() - indexes.toSet(), (bitSet as IImmutableBitSet).trueIndexes(), "size=$size")
            // 清除全部有效位后，超出 size 的填充位不能残留
            assertTrue(ImmutableBitSet.createWithFalse(size, *IntArray(size) { it }).isEmpty(), "size=$size")
            assertFalse(ImmutableBitSet.createWithFalse(size).isEmpty(), "size=$size")
        }
    }

    @Test
    fun indexOutOfRangeOrBadIndexIsRejected() {
        for (size in sizes) {
            val bitSet = ImmutableBitSet.createWithTrue(size) as IImmutableBitSet
            // size itself and -1 are outside, both for reads and for indexes passed at creation.
            assertThrows<RuntimeException> { bitSet[size] }
            assertThrows<RuntimeException> { bitSet[-1] }
            assertThrows<RuntimeException> { ImmutableBitSet.createWithTrue(size, size) }
        }
    }

    @Test
    fun orAndGiveUnionAndIntersectionAndLeaveOperandsUnchanged() {
        for (size in sizes) {
            // Even and every-third positions of the boundary list overlap, so union and
            // intersection differ from both operands.
            val a = boundaryIndexes(size).filterIndexed { i, _ -> i % 2 == 0 }.toIntArray()
            val b = boundaryIndexes(size).filterIndexed { i, _ -> i % 3 == 0 }.toIntArray()
            val x = ImmutableBitSet.createWithTrue(size, *a)
            val y = ImmutableBitSet.createWithTrue(size, *b)
            assertEquals(a.toSet() + b.toSet(), (x.or(y) as IImmutableBitSet).trueIndexes(), "size=$size")
            assertEquals(a.toSet().intersect(b.toSet()), (x.and(y) as IImmutableBitSet).trueIndexes(), "size=$size")
            // or and and return new sets; the left operand keeps its bits.
            assertEquals(a.toSet(), (x as IImmutableBitSet).trueIndexes())
            val copy = x.clone()
            assertEquals(a.toSet(), (copy as IImmutableBitSet).trueIndexes())
        }
    }

    @Test
    fun combiningDifferentFormsOrSizesIsNotSupported() {
        // Size 10 is One and 100 is Two, so the forms differ; 200 and 300 share the More form but
        // not the size, and are still rejected.
        assertThrows<NotSupportedException> { ImmutableBitSet.create(10).or(ImmutableBitSet.create(100)) }
        assertThrows<NotSupportedException> { ImmutableBitSet.create(100).and(ImmutableBitSet.create(200)) }
        assertThrows<NotSupportedException> { ImmutableBitSet.create(200).and(ImmutableBitSet.create(300)) }
        assertThrows<NotSupportedException> { MutableBitSet.create(200).and(ImmutableBitSet.create(300)) }
    }

    @Test
    fun mutableBitSetMasksWithImmutableRuleBitSets() {
        // 聚合屏蔽规则：从全真开始，与各规则的位集求与，被屏蔽的维度变为 false
        for (size in sizes) {
            val shielded = boundaryIndexes(size).filterIndexed { i, _ -> i % 2 == 1 }.toIntArray()
            val result = MutableBitSet.create(size, true)
            val init = MutableBitSet.create(size, true)
            result.copyFrom(init)
            result.and(ImmutableBitSet.createWithFalse(size, *shielded))
            assertEquals((0 until size).toSet() - shielded.toSet(), result.trueIndexes(), "size=$size")

            val marks = MutableBitSet.create(size)
            assertTrue(marks.isEmpty())
            // or with a set holding only the last bit sets just that bit, and setFalse clears it
            // again.
            marks.or(ImmutableBitSet.createWithTrue(size, size - 1))
            assertFalse(marks.isEmpty())
            assertEquals(setOf(size - 1), marks.trueIndexes())
            marks.setFalse(size - 1)
            assertTrue(marks.isEmpty())
        }
    }

    @Test
    fun alwaysTrueBitSetIsTrueEverywhere() {
        val bitSet = ImmutableBitSet.createAlwaysTrue(300)
        assertEquals(300, bitSet.size)
        assertTrue((0 until 300).all { bitSet[it] })
    }

    private class LongArrayBitmap(private val values: LongArray) : IImmutableBitmap {
        override fun get(index: Long): Long = values[index.toInt()]
    }

    @Test
    fun listBooleanByBitmapReadsRowBitsOfTheBitmap() {
        val rows = setOf(0L, 5L, 63L, 64L, 100L, 129L)
        val words = LongArray(3)
        // Row r sets bit r % 64 of word r / 64: row 100 is bit 36 of word 1 and row 129 is bit 1
        // of word 2.
        for (r in rows) words[(r / 64).toInt()] = words[(r / 64).toInt()] or (1L shl (r % 64).toInt())
        val list = ImmutableListBooleanByBitmap(LongArrayBitmap(words), 130)
        assertEquals(rows, (0L until 130L).filter { list[it] }.toSet())
        // Reading the row equal to count throws, even though word 2 has spare bits.
        assertThrows<IndexOutOfBoundsException> { list[130] }
    }

    @Test
    fun splitBitmapReadsTheFirstBitmapBeforeTheSplitRow() {
        val first = LongArrayBitmap(longArrayOf(1L, 2L, 3L, 4L))
        val second = LongArrayBitmap(longArrayOf(10L, 20L, 30L, 40L))
        val split = SplitImmutableBitmap(first, second, 128)
        // Words 0 and 1 come from the first bitmap, words 2 and 3 from the second at the same
        // absolute word index.
        assertEquals(listOf(1L, 2L, 30L, 40L), (0L until 4L).map { split[it] })
        // A split row that is not a multiple of 64 is rejected.
        assertThrows<IllegalArgumentException> { SplitImmutableBitmap(first, second, 100) }
    }

    private class RecordingQueryBitmap(private val validFrom: Long) : IQueryBitmap {
        /**
         * Words below validFrom are empty and read 0; from validFrom on every bit is set.
         */
        override fun get(index: Long): Long = if (index >= validFrom) -1L else 0L
        override val indexScanner: IIndexScanner = object : IIndexScanner {
            override fun isEmptyValue(index: Long): Boolean = index < validFrom
            override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long =
                minOf(maxEmptyCount, maxOf(0L, validFrom - index))
            override fun getNextValidCount(index: Long, minValidCount: Long): Long =
                if (index >= validFrom) minValidCount else 0L
        }
        override fun afterValueIsZero(start: Long): Boolean = false
    }

    @Test
    fun splitQueryBitmapScannerSplitsAtTheSameLongAsItsValues() {
        // 前段（0..1 个 Long）全空，后段全有效；切分点为 128 行，即第 2 个 Long
        val first = RecordingQueryBitmap(Long.MAX_VALUE)
        val second = RecordingQueryBitmap(0L)
        val split = SplitQueryBitmap(first, second, 128)
        val scanner = split.indexScanner
        assertEquals(listOf(0L, 0L, -1L, -1L), (0L until 4L).map { split[it] })
        assertEquals(listOf(true, true, false, false), (0L until 4L).map { scanner.isEmptyValue(it) })
        // The first part alone would report 10 empty words, but the count stops at the split word,
        // giving 2.
        assertEquals(2L, scanner.getNextEmptyCount(0L, 10L))
    }

    private class IntArrayList(private val values: IntArray) : IImmutableListInt {
        override val count: Long get() = values.size.toLong()
        override fun get(index: Long): Int = values[index.toInt()]
    }

    @Test
    fun virtualBitmapMarksRowsMatchingTheFilterIncludingAPartialLastLong() {
        val data = IntArray(150) { it % 7 }
        val filter = NumberSetFilter(0).apply { add(3) }.getWhiteListFilter()
        val bitmap = VirtualImmutableListLong(IntArrayList(data), filter)
        val list = ImmutableListBooleanByBitmap(bitmap, 150)
        // 150 rows span three words, the last holding only 22 rows, and matches in it must still
        // be read.
        assertEquals(data.indices.filter { data[it] == 3 }.map { it.toLong() }, (0L until 150L).filter { list[it] })
        // Word 3 lies past the 150 rows and is refused.
        assertThrows<IndexOutOfBoundsException> { bitmap[3] }
    }
}
