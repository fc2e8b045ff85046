/*
 * Extends the read-only hash table with insertion, growth and flushing over mutable bucket and
 * entry storage. An insert hashes the key and walks its chain. When a new entry is needed, the
 * caller's addEntry appends it at index count with the old chain head as its next link, and it
 * then becomes the new head. When count reaches the growth limit, the buckets are enlarged to a
 * new prime size and every entry is relinked, in parallel for large tables. The bucket array is
 * created on the first insert.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.math.max

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.common.availableProcessors

abstract class AbstractMutableMap<TKey : Any, TEntry : HashMapEntry>(
	private val buckets: IMutableArrayLong,
	private val entries: IMutableListHashMapEntry<TEntry>,
	comparer: IEqualityComparer<in TKey>
) : AbstractImmutableMap<TKey>(buckets, entries, comparer), Flushable {
	private var bucketsResizeCount: Long
	/**
	 * Below 1073741823 buckets, growth starts at three quarters full, so 11 buckets give a limit
	 * of 8; at or above that size the limit equals the bucket length.
	 */
	private val needResizeLength: Long
		get() {
			val bucketsLength = buckets.length
			return if (bucketsLength < 1073741823) bucketsLength * 3 / 4 else bucketsLength
		}

	private fun initialize(size: Long) {
		val newSize = HashHelpers.getPrime4Long(size)
		buckets.resize(newSize)
		buckets.fill(-1)
		bucketsResizeCount = needResizeLength
	}

	protected fun getOrAdd(key: TKey, addEntry: IAddEntryFunction<in TKey>): Long {
		return getOrAdd(key, getComparer().getHashCode(key) and 0x7FFFFFFFFFFFFFFF, addEntry, null)
	}

	protected fun getOrAdd(
		key: TKey, addEntry: IAddEntryFunction<in TKey>, strategy: IGetOrAddStrategy?
	): Long {
		return getOrAdd(key, getComparer().getHashCode(key) and 0x7FFFFFFFFFFFFFFF, addEntry, strategy)
	}

	/**
	 * Returns the index of an existing entry, or -(index+1) for a new one so that index 0 gives
	 * -1, or Long.MIN_VALUE when the strategy refuses to add.
	 */
	protected fun getOrAdd(
		key: TKey, hashcode: Long, addEntry: IAddEntryFunction<in TKey>, strategy: IGetOrAddStrategy?
	): Long {
		val bucketsLength = buckets.length
		if (bucketsLength == 0L) {//没有初始化
			initialize(0)
		}
		require(hashcode >= 0) { "hashcode:$hashcode 必须大于等于0" }
		var bucket = hashcode % buckets.length
		var entry = buckets.get(bucket)
		while (entry >= 0) {
			if (entries.getEntryHashcode(entry) == hashcode) {
				if (equalsKey(entry, key)) return entry
			}
			entry = entries.getEntryNext(entry)
		}
		if (strategy != null && !strategy.canAdd()) return Long.MIN_VALUE
		val index = count
		if (index >= bucketsResizeCount) {
			resize()
			bucket = hashcode % buckets.length
		}
		// addEntry must append at exactly the current count and receives the old bucket head as
		// the new entry's next link.
		require(
			index == addEntry.invoke(
				key, hashcode,
				buckets.get(bucket)
			)
		)
		buckets.set(bucket, index)
		return -(index + 1)
	}

	protected fun add(key: TKey, addEntry: IAddEntryFunction<in TKey>): Long {
		return add(key, getComparer().getHashCode(key) and 0x7FFFFFFFFFFFFFFF, addEntry)
	}

	/**
	 * Does not search for the key first, so a key that is already present gets a second entry, and
	 * the plain new index is returned.
	 */
	protected fun add(key: TKey, hashcode: Long, addEntry: IAddEntryFunction<in TKey>): Long {
		if (buckets.length == 0L) //没有初始化
			initialize(0)
		require(hashcode >= 0) { "hashcode:$hashcode 必须大于等于0" }
		var bucket = hashcode % buckets.length
		val index = count
		if (index >= bucketsResizeCount) {
			resize()
			bucket = hashcode % buckets.length
		}
		require(
			index == addEntry.invoke(
				key, hashcode,
				buckets.get(bucket)
			)
		)
		buckets.set(bucket, index)
		return index
	}

	private fun resize() {
		val currentCount = buckets.length
		val newSize = HashHelpers.expandPrime4Long(currentCount)
		buckets.resize(newSize)
		buckets.fill(-1)
		//如果已有数据过多，则并行对数据进行rehash，有利于发挥多核架构的优势
		if (currentCount > 10000000 && buckets is IMutableParallelArrayLong) {
			rehashParallel(newSize, buckets)
		} else {
			rehash(newSize)
		}
		bucketsResizeCount = needResizeLength
	}

	private fun rehash(newSize: Long) {
		var bucket: Long
		var i: Long = 0
		val total = count
		while (i < total) {
			var temp = i
			i++
			val hashcode = entries.getEntryHashcode(temp)
			if (hashcode >= 0) bucket = hashcode % newSize else continue
			entries.setEntryNext(temp, buckets.get(bucket))
			buckets.set(bucket, temp)
		}
	}

	/**
	 * Splits the entries into threadCount ranges, with the last range also taking the remainder.
	 * Each thread pushes its entries onto bucket heads with a compare-and-set retry, so concurrent
	 * pushes to one bucket are not lost. Waiting on every future rethrows any task failure before
	 * the pool shuts down.
	 */
	private fun rehashParallel(
		newSize: Long,
		buckets: IMutableParallelArrayLong
	) {
		val threadCount = max(2, availableProcessors / 2)
		val exe = Executors.newFixedThreadPool(threadCount)
		val size = count
		var s: Long = 0
		val futures =
			arrayOfNulls<Future<*>>(threadCount)
		for (i in 0 until threadCount) {
			val start = s
			val end =
				if (i == threadCount - 1) size else s + size / threadCount
			s = end
			futures[i] = exe.submit(Runnable {
				var bucket: Long
				var oldBucket: Long
				var index: Long = start
				if (index < end) do {
					val hashcode = entries.getEntryHashcode(index)
					if (hashcode < 0) continue
					bucket = hashcode % newSize
					do {
						oldBucket = buckets.getVolatile(bucket)
						entries.setEntryNext(index, oldBucket)
					} while (!buckets.compareAndSet(bucket, oldBucket, index))
				} while (++index < end)
			})
		}
		for (task in futures) {
			task!!.get()
		}
		exe.shutdown()
	}

	protected fun resize(finalSize: Long) {
		initialize(finalSize)
	}

	override fun flush() {
		if (buckets is Flushable) {
			(buckets as Flushable).flush()
		}
		if (entries is Flushable) {
			(entries as Flushable).flush()
		}
	}

	init {
		bucketsResizeCount = needResizeLength
	}
}
