/*
 * Looks up keys in a read-only hash table held in two long-indexed structures: a bucket array with
 * the index of each chain's first entry, and an entry list where each entry stores its hash code
 * and the index of the next entry in its chain. A key is hashed by the comparer and masked to
 * non-negative. The hash is reduced modulo the bucket count, and that bucket's chain is walked
 * until both the hash and the subclass's equalsKey match. Chain-length statistics can be printed
 * for diagnosis.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.common.IEqualityComparer

abstract class AbstractImmutableMap<TKey : Any>(
    private val buckets: IImmutableArrayLong,
    private val entries: IImmutableListHashMapEntry,
    comparer: IEqualityComparer<in TKey>) {

    protected fun getComparer(): IEqualityComparer<TKey> {
        return comparer
    }
    private val comparer: IEqualityComparer<TKey> = comparer
    var conflictCount: Long = 0


    fun getKeyIndex(key: TKey): Long {
        return getKeyIndex(key, comparer.getHashCode(key) and 0x7FFFFFFFFFFFFFFF)
    }

    /**
     * Returns -1 both when the bucket array is still empty and when the key is missing, since
     * every chain ends at a negative next index; for example, with 7 buckets a hash of 20 starts
     * at bucket 6.
     */
    protected fun getKeyIndex(key: TKey, hashcode: Long) : Long {
        require(hashcode >= 0)
        val bucketsLength = buckets.length
        if (bucketsLength == 0L)//没有初始化
            return -1
        var index = buckets.get(hashcode % bucketsLength)
        while (index >= 0) {
            if (entries.getEntryHashcode(index) == hashcode) {
                if (equalsKey(index, key))
                    return index
            }
            index = entries.getEntryNext(index)
        }
        return -1
    }

    protected abstract fun equalsKey(index: Long, key:  TKey) : Boolean

    val count : Long
        get() = entries.count

    override fun toString(): String {
        return "count = " + count
    }

    internal fun getLinkCountersString(): String {
        val statisticsInfo = getStatisticsInfo()
        val linkCounters = statisticsInfo.first
        val veryBigLinkCounters = statisticsInfo.second
        var last = linkCounters.size - 1
        // Trims trailing empty slots, and an all-zero histogram yields an empty string.
        while (linkCounters[last] == 0) {
            if (--last < 0) return ""
        }
        val sb = StringBuilder()
        for (i in 0..last) {
            sb.append("" + i + " \t " + linkCounters[i]).append('\n');
        }
        if (veryBigLinkCounters != 0) {
            sb.append("[Very Big] \t $veryBigLinkCounters").append('\n')
        }
        return sb.toString();
    }

    /**
     * For each entry with a non-negative hash, counts the links followed from it to the end of its
     * chain and tallies that count in one of 20 slots; longer runs go to the separate overflow
     * counter.
     */
    private fun getStatisticsInfo(): Pair<IntArray, Int> {
        val linkCounters = IntArray(20)
        var veryBigLinkCounters = 0;
        var i: Long = 0;
        val total: Long = count;
        while (i < total) {
            var temp = i++;
            if (entries.getEntryHashcode(temp) < 0) continue;
            var linkCount = -1
            do {
                linkCount++;
                temp = entries.getEntryNext(temp);
            } while (temp >= 0);
            if (linkCount < linkCounters.size)
                linkCounters[linkCount]++
            else
                veryBigLinkCounters++;
        }
        return Pair(linkCounters, veryBigLinkCounters);
    }
}
