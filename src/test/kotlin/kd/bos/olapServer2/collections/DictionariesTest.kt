/*
 * Checks MutableIndexMap and MutableDictionary over in-memory containers: a growable long array
 * for buckets, an entry list kept as hash and next columns, and key and value lists that may start
 * at an offset. Index-map cases run with a comparer using String.hashCode and one hashing only by
 * length, so long collision chains are exercised. The tests fix the getOrAdd return convention,
 * buildDictionary over keys already in the list, add-or-update with an observer, and key lists
 * split between per-dimension columns and an uncompressed tail.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * 哈希 IndexMap（获取或添加策略）、字典（添加或更新策略）与维度组合列表的规则
 */
class DictionariesTest {
    // region 内存中的容器

    private class ArrayLong : IMutableArrayLong {
        /**
         * resize only grows; copyOf pads new slots with zero.
         */
        private var values = LongArray(0)
        override val length: Long get() = values.size.toLong()
        override fun get(index: Long): Long = values[index.toInt()]
        override fun set(index: Long, value: Long) {
            values[index.toInt()] = value
        }

        override fun resize(newSize: Long) {
            if (newSize > values.size) values = values.copyOf(newSize.toInt())
        }

        override fun fill(value: Long) = values.fill(value)
    }

    /**
     * Entries live in two parallel columns; get builds a fresh HashMapEntry, so changing a
     * returned entry changes nothing stored and chains are relinked through setEntryNext.
     */
    private class EntryList : IMutableListHashMapEntry<HashMapEntry> {
        private val hashcodes = ArrayList<Long>()
        private val nexts = ArrayList<Long>()
        override val count: Long get() = hashcodes.size.toLong()
        override fun get(index: Long): HashMapEntry = HashMapEntry(hashcodes[index.toInt()], nexts[index.toInt()])
        override fun add(value: HashMapEntry): Long {
            hashcodes.add(value.hashCode)
            nexts.add(value.next)
            // Returns the new entry's position, 0 for the first add.
            return count - 1
        }

        override fun getEntryHashcode(index: Long): Long = hashcodes[index.toInt()]
        override fun getEntryNext(index: Long): Long = nexts[index.toInt()]
        override fun setEntryNext(index: Long, next: Long) {
            nexts[index.toInt()] = next
        }
    }

    /** 下标从 start 开始的列表（start 之前的行在别处） */
    private open class ValueList<E>(private val start: Long = 0) : IMutableCanSetList<E> {
        protected val items = ArrayList<E>()
        /**
         * With start 4 and two items count is 6, and index 4 reads items[0].
         */
        override val count: Long get() = start + items.size
        override fun get(index: Long): E = items[(index - start).toInt()]
        override fun set(index: Long, value: E) {
            items[(index - start).toInt()] = value
        }

        override fun add(value: E): Long {
            items.add(value)
            return count - 1
        }
    }

    private class KeysList(start: Long = 0) : ValueList<IDimensionKeys>(start), IListEqualEx<IDimensionKeys> {
        /**
         * Stores a copy because IntArrayDimensionKeys keeps the caller's array, and later changes
         * to that array would alter the stored key.
         */
        override fun add(value: IDimensionKeys): Long = super.add(IntArrayDimensionKeys(value.array.clone()))
        override fun isValueAtIndex(index: Long, value: IDimensionKeys): Boolean = get(index).equals2(value)
    }

    /** 哈希值只取字符串长度，制造大量冲突 */
    private object LengthComparer : IEqualityComparer<String> {
        override fun equals(x: String, y: String): Boolean = x == y
        /**
         * For example k0 and k1 both hash to 2.
         */
        override fun getHashCode(obj: String): Long = obj.length.toLong()
    }

    private object StringComparer : IEqualityComparer<String> {
        override fun equals(x: String, y: String): Boolean = x == y
        override fun getHashCode(obj: String): Long = obj.hashCode().toLong()
    }

    private fun <K : Any> createIndexMap(keys: IMutableList<K>, comparer: IEqualityComparer<K>) =
        MutableIndexMap(ArrayLong(), EntryList(), keys, comparer)

    private class Strategy<E>(private val allowAdd: Boolean, private val merge: ((E, E) -> E)?) : IAddOrUpdateStrategy<E> {
        override fun canAdd(): Boolean = allowAdd
        // Without a merge function an update replaces the current value with the new one.
        override val supportModifiedValue: Boolean get() = merge != null
        override fun modifiedValue(current: E, newValue: E): E = merge!!(current, newValue)
    }

    // endregion

    @Test
    fun getOrAddReturnsTheExistingIndexOrMinusOneMinusTheNewIndexAcrossResizes() {
        for (comparer in listOf(StringComparer, LengthComparer)) {
            val map = createIndexMap(ValueList<String>(), comparer)
            // Lengths vary with it % 37, so LengthComparer spreads 3000 keys over only a few dozen
            // hashes.
            val keys = (0 until 3000).map { "k" + "x".repeat(it % 37) + it }
            // A new key returns -1 minus its index: the first gives -1, the last -3000.
            keys.forEachIndexed { i, key -> assertEquals(-(i + 1L), map.getOrAdd(key)) }
            keys.forEachIndexed { i, key ->
                assertEquals(i.toLong(), map.getOrAdd(key))
                assertEquals(i.toLong(), map.getKeyIndex(key))
                assertEquals(key, map.getKey(i.toLong()))
            }
            assertEquals(3000L, map.count)
            assertEquals(-1L, map.getKeyIndex("missing"))
        }
    }

    @Test
    fun getOrAddStrategyDecidesWhetherAMissingKeyIsAdded() {
        val map = createIndexMap(ValueList<String>(), StringComparer)
        val refuse = Strategy<Any>(false, null)
        assertEquals(-1L, map.getKeyIndex("a"))
        // A refused missing key returns Long.MIN_VALUE and adds nothing.
        assertEquals(Long.MIN_VALUE, map.getOrAdd("a", refuse))
        assertEquals(0L, map.count)
        assertEquals(-1L, map.getOrAdd("a", Strategy<Any>(true, null)))
        // 已存在的键不受策略影响
        assertEquals(0L, map.getOrAdd("a", refuse))
        // add returns the new index itself, not the negative form.
        assertEquals(1L, map.add("b"))
        assertEquals(1L, map.getKeyIndex("b"))
    }

    @Test
    fun buildDictionaryIndexesExistingKeysAndRejectsDuplicates() {
        val keys = KeysList()
        // (i % 10, i / 10) is unique for i below 500, so all 500 keys differ.
        val rows = (0 until 500).map { intArrayOf(it % 10, it / 10, 0) }
        rows.forEach { keys.add(IntArrayDimensionKeys(it)) }
        val map = createIndexMap(keys, DefaultEqualityComparer)
        // The keys are already in the list; buildDictionary indexes them where they stand.
        map.buildDictionary()
        rows.forEachIndexed { i, row -> assertEquals(i.toLong(), map.getKeyIndex(IntArrayDimensionKeys(row.clone()))) }
        // The next key lands at 500, reported as -501.
        assertEquals(-501L, map.getOrAdd(IntArrayDimensionKeys(intArrayOf(1, 1, 1))))

        val duplicated = KeysList()
        duplicated.add(IntArrayDimensionKeys(intArrayOf(1, 2)))
        duplicated.add(IntArrayDimensionKeys(intArrayOf(3, 4)))
        duplicated.add(IntArrayDimensionKeys(intArrayOf(1, 2)))
        // A repeated key in the list makes building fail.
        assertThrows<IllegalArgumentException> { createIndexMap(duplicated, DefaultEqualityComparer).buildDictionary() }
    }

    private class RecordingObserver : IMutableDictionaryObserver<String, Int> {
        val events = ArrayList<String>()
        override fun onAdded(addIndex: Long, key: String, value: Int) {
            events.add("added $addIndex $key $value")
        }

        override fun onUpdated(updateIndex: Long, key: String, value: Int) {
            events.add("updated $updateIndex $key $value")
        }
    }

    @Test
    fun addOrUpdateAddsUpdatesOrMergesByTheStrategy() {
        val dict = MutableDictionary(createIndexMap(ValueList<String>(), StringComparer), ValueList<Int>())
        val sum = Strategy<Int>(true, Int::plus)
        val observer = RecordingObserver()
        // New keys are reported through onAdded and return -1 minus their index.
        assertEquals(-1L, dict.addOrUpdate("a", 1, sum, observer))
        assertEquals(-2L, dict.addOrUpdate("b", 2, sum, observer))
        // The merge adds current and new, 1 + 10 = 11, reported through onUpdated.
        assertEquals(0L, dict.addOrUpdate("a", 10, sum, observer))
        // Without strategy or observer, b's 2 is replaced by 5 and nothing is recorded.
        assertEquals(1L, dict.addOrUpdate("b", 5))
        // Refused add: Long.MIN_VALUE, no event, and c stays missing.
        assertEquals(Long.MIN_VALUE, dict.addOrUpdate("c", 3, Strategy<Int>(false, Int::plus), observer))
        // canAdd does not stop updates; with no merge the 100 replaces 11.
        assertEquals(0L, dict.addOrUpdate("a", 100, Strategy<Int>(false, null), observer))
        assertEquals(listOf("added 0 a 1", "added 1 b 2", "updated 0 a 11", "updated 0 a 100"), observer.events)
        assertEquals(100, dict.tryGetValue("a"))
        assertEquals(5, dict.tryGetValue("b"))
        // A missing key yields the undefined object, not null.
        assertSame(undefined, dict.tryGetValue("c"))
        assertEquals(2L, dict.count)
        assertEquals(listOf("a" to 100, "b" to 5), dict.map { it.key to it.value })
    }

    private class IntList(private val values: IntArray) : IImmutableListInt {
        override val count: Long get() = values.size.toLong()
        override fun get(index: Long): Int = values[index.toInt()]
    }

    @Test
    fun combinedListJoinsOneColumnPerDimensionIntoRows() {
        val columns = arrayOf<IImmutableListInt>(IntList(intArrayOf(1, 2, 3)), IntList(intArrayOf(7, 8, 9)))
        val list = CombinedImmutableListDimensionKeys(columns)
        assertEquals(3L, list.count)
        // Row i takes the i-th value of each column.
        assertEquals(listOf(listOf(1, 7), listOf(2, 8), listOf(3, 9)), (0L until 3L).map { list[it].array.toList() })
        assertTrue(list.isValueAtIndex(1, IntArrayDimensionKeys(intArrayOf(2, 8))))
        assertFalse(list.isValueAtIndex(1, IntArrayDimensionKeys(intArrayOf(2, 9))))
        // A key of a different length does not match.
        assertFalse(list.isValueAtIndex(1, IntArrayDimensionKeys(intArrayOf(2))))
    }

    @Test
    fun keysMapOverCompressedColumnsAndAnUncompressedTailFindsRowsOfBothParts() {
        // 前 4 行在按维度压缩的列中，之后的行在未压缩的列表中（下标接续）
        val columns = arrayOf<IImmutableListInt>(IntList(intArrayOf(1, 1, 2, 2)), IntList(intArrayOf(5, 6, 5, 6)))
        val tail = KeysList(4)
        tail.add(IntArrayDimensionKeys(intArrayOf(3, 5)))
        tail.add(IntArrayDimensionKeys(intArrayOf(3, 6)))
        val keys = SplitMutableList(CombinedImmutableListDimensionKeys(columns), tail)
        assertEquals(6L, keys.count)
        val map = createIndexMap(keys, DefaultEqualityComparer)
        map.buildDictionary()
        val rows = listOf(intArrayOf(1, 5), intArrayOf(1, 6), intArrayOf(2, 5), intArrayOf(2, 6), intArrayOf(3, 5), intArrayOf(3, 6))
        // Rows of both parts are found at their combined index.
        rows.forEachIndexed { i, row -> assertEquals(i.toLong(), map.getOrAdd(IntArrayDimensionKeys(row)), "row $i") }
        // A new key goes after the last row at index 6; getKey(6) returns it while getKey(3) still
        // returns a column row.
        assertEquals(-7L, map.getOrAdd(IntArrayDimensionKeys(intArrayOf(4, 5))))
        assertEquals(listOf(4, 5), map.getKey(6).array.toList())
        assertEquals(listOf(2, 6), map.getKey(3).array.toList())
    }
}
