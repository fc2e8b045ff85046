/*
 * Turns rows of member indexes into per-member bitmap segments, and keeps one pool per thread of
 * the arrays and objects this work reuses. createBitmapCache picks one of three BitmapCache
 * variants by member count. Each put64Values call packs 64 rows into one long per member and
 * writes it into that member's MemoryBitmapSegment at the next long position. reset expects
 * exactly 256 such calls (256 × 64 = 16384 rows) and then returns the segments to the pool;
 * release hands the cache's own arrays back. SegmentCellSetCache copies 65536 rows of dimension
 * keys into one int column per dimension.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

import java.util.Arrays
import java.util.BitSet

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IntMaps
import kd.bos.olapServer2.collections.IntMaps.ArrayIntMap
import kd.bos.olapServer2.collections.UnThreadSafeObjectPools.ArrayCache
import kd.bos.olapServer2.collections.UnThreadSafeObjectPools.ObjectPool
import kd.bos.olapServer2.collections.UnThreadSafeObjectPools.createLongArrayCache
import kd.bos.olapServer2.collections.UnThreadSafeObjectPools.createSegmentIntArrayCache
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class WriterArrayPool {
    companion object {
        /**
         * Holds one pool per thread, so each thread reuses only its own pooled objects.
         */
        private val threadCache = ThreadLocal<WriterArrayPool>()

        /**
         * Creates and stores the pool on the first call in a thread; later calls in that thread
         * return the same instance.
         */
        fun getOrCreate() : WriterArrayPool {
            var result = threadCache.get()
            if(result == null) {
                result = WriterArrayPool()
                threadCache.set(result)
            }
            return result
        }
    }

    /**
     * Keeps one DirtyCollection per level, created when a level is first asked for, and tracks the
     * highest level index marked dirty.
     */
    class LevelDirtyCollection {
        private var _levels: ArrayIntMap<DirtyCollection>
        private var _maxDirtyLevelIndex: Int

        val maxDirtyLevelIndex : Int
        get() = _maxDirtyLevelIndex

        init {
            // Starts with 16 slots; addOrUpdate returns the map to use from then on, so the field
            // is reassigned in getDirtyLevel.
            _levels = ArrayIntMap(kotlin.arrayOfNulls<DirtyCollection>(16) as Array<DirtyCollection>, BitSet())
            _maxDirtyLevelIndex = 0
        }

        fun getDirtyLevel(levelIndex : Int) : DirtyCollection {
            var result = _levels.get(levelIndex)
            if(result == null) {
                result = DirtyCollection()
                _levels = _levels.addOrUpdate(levelIndex, result)
            }
            return result
        }

        fun setDirty(levelIndex: Int, memberIndex : Int) {
            getDirtyLevel(levelIndex).setDirty(memberIndex)
            // Starts at 0, so "only level 0 dirty" and "nothing dirty" give the same maximum.
            _maxDirtyLevelIndex = Math.max(_maxDirtyLevelIndex, levelIndex)
        }

        /**
         * Resets only the maximum; the per-level collections and their items are kept.
         */
        fun clear() {
            _maxDirtyLevelIndex = 0
        }
    }

    //下面两个数据结构一定要注意，是不是存在列表空洞的问题。
    private val lastValuesCache: ArrayCache<LongArray> = createLongArrayCache()

    /**
     * Member index to segment maps with 65536 starting slots, handed out one per BitmapCache.
     */
    private val segmentsArrayPool = ObjectPool<ArrayIntMap<MemoryBitmapSegment>>(3) {
        ArrayIntMap< MemoryBitmapSegment>(arrayOfNulls<MemoryBitmapSegment>(65536) as Array<MemoryBitmapSegment>,
            BitSet())
    }
    /**
     * Segments are pooled so that BitmapCache.reset can return them for the next block of rows.
     */
    private val segmentsCache = ObjectPool<MemoryBitmapSegment>(65536) { MemoryBitmapSegment() }

    private val dirtyLevelsPool = ObjectPool<LevelDirtyCollection>(3) { LevelDirtyCollection() }
    /**
     * Sparse member-to-long maps with 1024 starting slots, used by VeryBigBitmapCache in place of
     * a LongArray sized to the member count.
     */
    private val veryBigLastValuePool = ObjectPool<IntMaps.ArrayIntMap<Long>>(3) {
        IntMaps.ArrayIntMap(arrayOfNulls<Long>(1024) as Array<Long>, BitSet())
    }
    private val bigDirtyPool = ObjectPool<DirtyCollection>(3) { DirtyCollection() }

    private val columnsCache : ArrayCache<Array<IntArray>> = createSegmentIntArrayCache()

    /**
     * For example, 1000 members gives SmallArrayBitmapCache, 100000 gives BigArrayBitmapCache and
     * 10000000 gives VeryBigBitmapCache; a negative size fails require.
     */
    fun createBitmapCache(membersSize: Int) : BitmapCache {
        require(membersSize >= 0)
        return if(membersSize < 65536) {
            BitmapCache.SmallArrayBitmapCache(membersSize, this)
        }
        else if(membersSize < 8388608) {
            BitmapCache.BigArrayBitmapCache(membersSize, this)
        }
        else {
            BitmapCache.VeryBigBitmapCache(membersSize, this)
        }
    }
    /**
     * Takes its dirty levels and bitmap map from the pool when built. Callers make put64Values
     * calls, call reset after 256 of them, and call release when done.
     */
    abstract class BitmapCache {
        protected val membersSize: Int
        protected val arrayPool: WriterArrayPool
        val dirtyLevels: LevelDirtyCollection
        private var _bitmaps: ArrayIntMap<MemoryBitmapSegment>
        val bitmaps : ArrayIntMap<MemoryBitmapSegment>
            get() = _bitmaps

        /**
         * Private, so only the nested variants can extend this class.
         */
        private constructor(membersSize: Int, arrayPool: WriterArrayPool) {
            this.membersSize = membersSize
            this.arrayPool = arrayPool
            this.dirtyLevels = arrayPool.dirtyLevelsPool.create()
            this._bitmaps = arrayPool.segmentsArrayPool.create()
        }

        /**
         * Finds the members to flush by scanning every index between the smallest and largest
         * member seen in the batch.
         */
        internal class SmallArrayBitmapCache : BitmapCache {
            private val lastValues: LongArray
            private var longIndex: Int

            internal constructor(membersSize: Int, arrayPool: WriterArrayPool) : super(membersSize, arrayPool) {
                lastValues = arrayPool.lastValuesCache.createArray(membersSize)
                longIndex = 0
            }

            /**
             * Each of values[start] to values[start+63] is the member of one row and must lie in 0
             * until membersSize. Bit i64 is set in that member's long. For example, member 5 at
             * offsets 0 and 3 gives lastValues[5] = 0b1001 = 9.
             */
            override fun put64Values(values: IntArray, start: Int) {
                var maxMemberIndex = -1
                var minMemberIndex = Int.MAX_VALUE
                for (i64 in 0..63) {
                    val memberIndex = values[start + i64]
                    maxMemberIndex = Math.max(maxMemberIndex, memberIndex)
                    minMemberIndex = Math.min(minMemberIndex, memberIndex)
                    lastValues[memberIndex] = lastValues[memberIndex] or (1L shl i64)
                }
                putAndResetLastValues(minMemberIndex, maxMemberIndex)
            }

            /**
             * Cost grows with maxMemberIndex - minMemberIndex + 1, not with the number of distinct
             * members. Each written long is zeroed so the next batch starts empty.
             */
            private fun putAndResetLastValues(minMemberIndex: Int, maxMemberIndex: Int) {
                for (membersIndex in minMemberIndex..maxMemberIndex) {
                    if (lastValues[membersIndex] != 0L) {
                        val bitmap = getOrCreateBitmap(membersIndex)
                        bitmap.set(longIndex, lastValues[membersIndex])
                        lastValues[membersIndex] = 0L
                    }
                }
                // One call fills one long, so longIndex counts batches of 64 rows.
                longIndex++
            }

            override fun reset() {
                // require throws IllegalArgumentException unless exactly 256 batches were written
                // since the last reset.
                require(longIndex == 256)
                if(longIndex != 256) {
                    for(i in 0 until membersSize) {
                        lastValues[i] = 0
                    }
                }
                longIndex = 0
                super.reset()
            }

            /**
             * Resets only if a batch was written, and reset then still needs all 256. longIndex -1
             * marks the cache as released.
             */
            override fun release() {
                if(longIndex > 0) {
                    reset()
                }
                longIndex = -1
                arrayPool.lastValuesCache.release(this.lastValues)
                super.release()
            }
        }

        /**
         * Records each member touched in a batch, so a flush visits only those members instead of
         * a whole range.
         */
        internal class BigArrayBitmapCache : BitmapCache {
            private val lastValues: LongArray
            private val _dirtyMembers: DirtyCollection
            private var longIndex: Int

            internal constructor(membersSize: Int, arrayPool: WriterArrayPool) : super(membersSize, arrayPool) {
                lastValues = arrayPool.lastValuesCache.createArray(membersSize)
                _dirtyMembers = arrayPool.bigDirtyPool.create()
                longIndex = 0
            }

            override fun put64Values(values: IntArray, start: Int) {
                for (i64 in 0..63) {
                    val memberIndex = values[start + i64]
                    lastValues[memberIndex] = lastValues[memberIndex] or (1L shl i64)
                    _dirtyMembers.setDirty(memberIndex)
                }
                putAndResetLastValues()
            }

            private fun putAndResetLastValues() {
                val dirtyMembers = _dirtyMembers.dirtyItems
                val dirtyArraySize = _dirtyMembers.size
                for (dirtyMemberIndex in 0 until dirtyArraySize) {
                    val membersIndex = dirtyMembers[dirtyMemberIndex]
                    // A member can be listed more than once. It is zeroed after its first write,
                    // so later entries skip it and it is written only once.
                    if (lastValues[membersIndex] != 0L) {
                        val bitmap = getOrCreateBitmap(membersIndex)
                        bitmap.set(longIndex, lastValues[membersIndex])
                        lastValues[membersIndex] = 0L
                    }
                }
                // Clearing keeps the grown item array for the next batch.
                _dirtyMembers.clear()
                longIndex++
            }

            override fun reset() {
                require(longIndex == 256)
                if(longIndex != 256) {
                    for(i in 0 until membersSize) {
                        lastValues[i] = 0
                    }
                    _dirtyMembers.clear()
                }
                longIndex = 0
                super.reset()
            }

            override fun release() {
                if(longIndex > 0) {
                    reset()
                }
                longIndex = -1
                arrayPool.lastValuesCache.release(this.lastValues)
                arrayPool.bigDirtyPool.release(this._dirtyMembers)
                super.release()
            }
        }

        /**
         * Keeps pending longs in a sparse map, so memory follows the members used rather than
         * membersSize.
         */
        internal class VeryBigBitmapCache : BitmapCache {
            private var lastValues: ArrayIntMap<Long>
            private var longIndex: Int

            internal constructor(membersSize: Int, arrayPool: WriterArrayPool) : super(membersSize, arrayPool) {
                lastValues = arrayPool.veryBigLastValuePool.create()
                longIndex = 0
            }

            override fun put64Values(values: IntArray, start: Int) {
                for (i64 in 0..63) {
                    val memberIndex = values[start + i64]
                    // A member not yet in the map counts as 0.
                    val oldValue = lastValues.get(memberIndex)?:0L
                    lastValues = lastValues.addOrUpdate(memberIndex, oldValue or (1L shl i64))
                }
                putAndResetLastValues()
            }

            private fun putAndResetLastValues() {
                // Visits only the members set in this batch. The map is cleared afterwards, so
                // every entry here is non-empty.
                lastValues.foreach { memberIndex, value ->
                    val bitmap = getOrCreateBitmap(memberIndex)
                    bitmap.set(longIndex, value)
                }
                lastValues.clear()
                longIndex++
            }

            override fun reset() {
                require(longIndex == 256)
                if(longIndex != 256) {
                    lastValues.clear()
                }
                longIndex = 0
                super.reset()
            }

            override fun release() {
                if(longIndex > 0) {
                    reset()
                }
                longIndex = -1
                arrayPool.veryBigLastValuePool.release(this.lastValues)
                super.release()
            }
        }

        abstract fun put64Values(values: IntArray, start: Int)

        /**
         * Clears every segment and returns it to the shared segment pool, then empties the map and
         * the dirty levels so the next 256 batches start fresh.
         */
        open fun reset() {
            _bitmaps.foreach { _, bitmap ->
                bitmap.clear()
                arrayPool.segmentsCache.release(bitmap)
            }
            _bitmaps.clear()
            dirtyLevels.clear()
        }

        /**
         * Takes a segment from the pool the first time a member is seen. The map is reassigned
         * because addOrUpdate returns the map to use.
         */
        fun getOrCreateBitmap(memberIndex: Int) : MemoryBitmapSegment {
            var bitmap = _bitmaps.get(memberIndex)
            if(bitmap == null) {
                bitmap = arrayPool.segmentsCache.create()
                _bitmaps = _bitmaps.addOrUpdate(memberIndex, bitmap)
            }
            return bitmap
        }

        /**
         * Returns the base objects to the pool. Subclasses release their own arrays first, then
         * call this.
         */
        open fun release() {
            arrayPool.dirtyLevelsPool.release(dirtyLevels)
            arrayPool.segmentsArrayPool.release(_bitmaps)
        }
    }

    fun createSegmentCellSetCache(dimensionCount: Int) : SegmentCellSetCache {
        return SegmentCellSetCache(dimensionCount, this)
    }

    /**
     * Holds one IntArray per dimension, where column i at position row is key i of that row.
     */
    class SegmentCellSetCache {
        private val _columns : Array<IntArray>
        constructor(columnSize : Int, arrayPool: WriterArrayPool) {
            _columns = arrayPool.columnsCache.createArray(columnSize)
        }

        /**
         * Always reads exactly 65536 rows, from startIndex to startIndex + 65535. The source must
         * hold them all, every row must have no more keys than there are columns, and each column
         * must hold 65536 entries.
         */
        fun fill(source: IImmutableList<IDimensionKeys>, startIndex : Long) {
            val columns = this._columns
            var rem : Int = 0
            do {
                val keys = source.get(startIndex + rem)
                for(i in 0 until keys.count) {
                    columns[i][rem] = keys.get(i)
                }
            } while (++rem < 65536)
        }

        fun getIntArray(columnIndex : Int) : IntArray {
            return _columns[columnIndex];
        }
    }

    /**
     * A growable list of int indexes. clear only resets the size, so the array and its capacity
     * are reused.
     */
    class DirtyCollection {
        private var _dirtyItems : IntArray
        private var _size : Int

        val size: Int
            get() = _size

        val dirtyItems: IntArray
            get() = _dirtyItems

        init {
            _dirtyItems = IntArray(64)
            _size = 0
        }

        fun setDirty(index : Int) {
            var items : IntArray
            items = _dirtyItems
            // Doubles the capacity when full. For example, the 65th item grows 64 slots to 128.
            if(_size >= items.size) {
                items = resize()
            }
            items[_size++] = index
        }

        private fun resize() : IntArray {
            _dirtyItems = Arrays.copyOf(_dirtyItems, _dirtyItems.size * 2)
            return _dirtyItems
        }

        fun clear() {
            _size = 0
        }
    }
}
