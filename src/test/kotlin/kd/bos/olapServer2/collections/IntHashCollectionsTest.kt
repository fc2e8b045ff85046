/*
 * Checks the int-keyed hash collections by comparing them with Java collections after random
 * edits, and by testing removal from long probe chains, index storage in SplitIntHashMap,
 * NumberSetFilter membership, and the prime sizes from HashHelpers. Fixed random seeds make each
 * run replay the same operations, so a failure can be reproduced. Each test builds its own
 * collection, so the tests share no state and can run in any order.
 */
package kd.bos.olapServer2.collections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

/**
 * 以 int 为键的哈希集合/哈希表与容量计算的规则
 */
class IntHashCollectionsTest {

    @Test
    fun intHashSetAgreesWithAReferenceSetUnderAddAndRemove() {
        // The fixed seed makes the 20000 operations the same on every run.
        val random = Random(42)
        val set = IntHashSet()
        val reference = HashSet<Int>()
        repeat(20000) {
            // 键集中在小范围内，制造大量冲突与删除后的探测链
            val value = random.nextInt(-500, 500) * 1024
            // About one operation in three is a remove. The rest are adds, so the set keeps
            // growing while removals happen between adds.
            if (random.nextInt(3) == 0) {
                assertEquals(reference.remove(value), set.remove(value))
            } else {
                assertEquals(reference.add(value), set.add(value))
            }
        }
        // This walks every key the loop could have produced, from -512000 to 512000 in steps of
        // 1024. That covers keys that were removed and keys that were never added.
        for (value in -500 * 1024..500 * 1024 step 1024) {
            assertEquals(reference.contains(value), set.contains(value), "value=$value")
        }
    }

    @Test
    fun intHashSetKeepsOtherValuesReachableAfterRemovingFromACollisionChain() {
        val set = IntHashSet()
        // Every value is a multiple of 65536, so all 1000 keys have zero in their low 16 bits.
        val values = IntArray(1000) { it * 65536 }
        values.forEach { assertTrue(set.add(it)) }
        values.forEach { assertFalse(set.add(it)) }
        // Removes the values at indexes 0, 2, 4 and so on. Each odd-indexed value must stay
        // findable even though keys around it in the same chains were removed.
        for (i in values.indices step 2) assertTrue(set.remove(values[i]))
        for (i in values.indices) assertEquals(i % 2 == 1, values[i] in set, "i=$i")
        assertFalse(set.remove(values[0]))
        // Int.MIN_VALUE is an ordinary key here. It must be absent before it is added and found
        // after.
        assertTrue(Int.MIN_VALUE !in set)
        assertTrue(set.add(Int.MIN_VALUE) && Int.MIN_VALUE in set)
    }

    @Test
    fun intHashMapAgreesWithAReferenceMap() {
        val random = Random(7)
        val map = IntHashMap<String>()
        val reference = HashMap<Int, String>()
        repeat(20000) {
            // Keys are 0, 256, up to 767744, and about a quarter of the operations are removes.
            // Both maps must return the same old value or null.
            val key = random.nextInt(0, 3000) * 256
            when (random.nextInt(4)) {
                0 -> assertEquals(reference.remove(key), map.remove(key))
                else -> {
                    val value = "v$it"
                    reference[key] = value
                    // An existing key is overwritten, exactly as HashMap does.
                    map[key] = value
                }
            }
        }
        for (key in 0 until 3000 * 256 step 256) {
            assertEquals(reference[key], map[key], "key=$key")
        }
        // The null check on put fails if foreach visits a key twice. Comparing with the reference
        // map then proves no key was missed.
        val visited = HashMap<Int, String>()
        map.foreach { k, v -> assertNull(visited.put(k, v)) }
        assertEquals(reference, visited)
    }

    @Test
    fun splitIntHashMapStoresIndexesInsideAndBeyondItsFlatArray() {
        val map = SplitIntHashMap.create<String>()
        // The indexes are 0..255, then every third number from 256 (256, 259, ... 4999), then
        // 100000 and 2^20. So 301 = 256+3*15 is stored, while 257 and 99999 are not.
        val indexes = (0 until 256).toList() + (256 until 5000 step 3) + listOf(100000, 1 shl 20)
        indexes.forEach { map[it] = "v$it" }
        indexes.forEach { assertEquals("v$it", map[it], "index=$it") }
        assertNull(map[257])
        assertNull(map[99999])
        // Assigning null leaves get returning null, and the final comparison shows that foreach
        // then skips 301.
        map[301] = null
        assertNull(map[301])
        val visited = HashMap<Int, String?>()
        map.foreach(IntMaps.OnItemAction { index, value -> assertNull(visited.put(index, value)) })
        assertEquals((indexes - 301).associateWith { "v$it" }, visited)
    }

    @Test
    fun numberSetFilterMatchesSmallAndLargeNumbers() {
        // The stored numbers lie on both sides of the constructor argument 100, up to 2^30.
        val filter = NumberSetFilter(100)
        assertTrue(filter.isEmpty())
        val numbers = listOf(3, 70, 99, 100, 5000, 1 shl 30)
        numbers.forEach { filter.add(it) }
        // Checks every n from 0 to 200, the neighbours of 5000, and 2^30. Only the six stored
        // numbers may match.
        for (n in (0..200) + listOf(4999, 5000, 5001, 1 shl 30)) {
            assertEquals(n in numbers, filter[n], "n=$n")
            // The blacklist filter must match exactly the numbers the set does not hold.
            assertEquals(n !in numbers, filter.getBlackListFilter().match(n), "n=$n")
        }
    }

    @Test
    fun primesGrowAtLeastTwofold() {
        // Trial division by every integer from 2 up to the square root of n.
        fun isPrime(n: Long) = n >= 2 && (2L..Math.sqrt(n.toDouble()).toLong()).none { n % it == 0L }
        assertTrue(HashHelpers.getPrime4Long(0) >= 2)
        var size = HashHelpers.getPrime4Long(0)
        repeat(40) {
            val next = HashHelpers.expandPrime4Long(size)
            // Each expansion must at least double the size, so 40 steps take the size well past
            // the Int range. This is why the helper works on Long.
            assertTrue(next >= size * 2, "size=$size next=$next")
            assertTrue(isPrime(next), "next=$next")
            size = next
        }
        // The minimum values include 0 to 4 and 2^33, which is beyond the Int range. The result
        // must be a prime no smaller than the minimum, and getPrime must agree with getPrime4Long.
        for (min in listOf(0L, 1L, 2L, 3L, 4L, 100L, 1000003L, 1L shl 33)) {
            val p = HashHelpers.getPrime4Long(min)
            assertTrue(p >= min && isPrime(p), "min=$min p=$p")
            assertEquals(p, HashHelpers.getPrime(min))
        }
    }
}
