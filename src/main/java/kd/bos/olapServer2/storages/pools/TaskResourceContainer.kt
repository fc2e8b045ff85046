/*
 * Builds and caches, for one task, the row bitmaps, index scanners and column lists of a cube read
 * through dataStorage, bounded by rowCount and split at splitCount. Each storage object is created
 * once by CubeDataStorage on first request and kept in realResCache, while single-member virtual
 * bitmaps are kept in virtualResCache. Small member sets combine stored per-member bitmaps with a
 * virtual bitmap that filters the dimension's position list. Larger sets use the virtual bitmap
 * alone or, for scanners, an always-valid scanner. Neither cache is ever cleared here.
 */
package kd.bos.olapServer2.storages.pools

import java.util.UUID

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.SplitIndexScanner
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.AllValidQueryBitmap
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.query.IBitmapResourceContainer
import kd.bos.olapServer2.query.ImmutableOrBitmap
import kd.bos.olapServer2.query.OrIndexScanner
import kd.bos.olapServer2.storages.CubeDataStorage

open class TaskResourceContainer(
    protected val splitCount: Long,
    protected val rowCount: Long,
    protected val dataStorage: CubeDataStorage
) : IBitmapResourceContainer {

    /**
     * Keyed by member globalID and holding ImmutableBitmapWithCache wrappers, so repeat callers
     * share one wrapper and its last-value memo.
     */
    private val virtualResCache = HashMap<UUID, Any>() //虚拟成员缓存
    /**
     * One map serves dimension, member and measure ids plus deletedDataUUID, so each key must name
     * only one kind of object.
     */
    private val realResCache = HashMap<UUID, Any>() //实际数据缓存,包括成员和度量

    /**
     * Rebuilt on each read, but the invalid bitmap behind it comes from the cache; an
     * EmptyQueryBitmap means no rows are invalid, so the shared all-valid bitmap is used.
     */
    override val validQueryBitmap: IImmutableBitmap get() {
        val inValidBitMap = getInvalidDataQueryBitmaps()
        val validBitmap: IImmutableBitmap
        if (inValidBitMap is EmptyQueryBitmap) {
            validBitmap = AllValidQueryBitmap
        } else {
            validBitmap =
                kd.bos.olapServer2.query.ImmutableValidDataBitmap(this.rowCount, inValidBitMap)
        }
        return validBitmap
    }

    private fun getInvalidDataQueryBitmaps(): IQueryBitmap {
        return getInvalidQueryBitmapCore()
    }

    override fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner {
        val secondIndexScanner = VirtualQueryBitmap.AlwaysValidIndexScanner
        val size = members.size
        val scanner: IIndexScanner

        // With splitCount 0 or with 1024 or more members, no stored bitmaps are opened and every
        // index is treated as valid.
        if (this.splitCount != 0L && size < maxMembersCount) {
            val indexScanner: IIndexScanner

            val membersItr = members.iterator()
            if (size == 1) {
                val onlyMember = membersItr.next()
                indexScanner = this.getQueryBitmapCore(onlyMember).indexScanner
            } else {
                // The array initializer advances membersItr once per slot, so it reads exactly
                // size members in order.
                val scanners = Array<IIndexScanner>(size) {
                    this.getQueryBitmapCore(membersItr.next()).indexScanner
                }
                indexScanner = OrIndexScanner(scanners)
            }

            scanner = SplitIndexScanner(
                indexScanner,
                secondIndexScanner,
                this.splitCount
            )
        } else {
            scanner = secondIndexScanner
        }
        return scanner
    }

    override fun getImmutableBitmap(dimension: Dimension, members: Collection<Member>): IImmutableBitmap {
        val size = members.size
        val membersItr = members.iterator()
        if (size == 1) {
            val onlyMember = membersItr.next()
            return this.getImmutableBitmap(dimension, onlyMember)
        }
        // The filter capacity grows with the set size: 20000 members give 16*65536, 50 give 256*64
        // = 16384, and 5 give 64.
        val staticCount: Int = if (size > 10000) {
            16 * 65536
        } else if (size > minMembersCount) {
            256 * 64
        } else {
            64
        }

        val matcher = NumberSetFilter(staticCount)
        for (member in members) {
            matcher.add(member.position)
        }
        // Maps each row to its dimension position and keeps the row when that position is in the
        // white list.
        val secondBitmap = kd.bos.olapServer2.collections.VirtualImmutableListLong(
            this.getImmutableListIntCore(dimension),
            matcher.getWhiteListFilter()
        )
        val bitmap: IImmutableBitmap
        // For example, 8 members (at least 7) or splitCount 0 give only the virtual bitmap, while
        // 3 members with a nonzero split OR their three stored bitmaps.
        if (this.splitCount == 0L || size >= minMembersCount) {
            bitmap = secondBitmap
        } else {
            // membersItr is still unread here because the loop above used its own iterator.
            val bitmaps = Array<IQueryBitmap>(size) {
                this.getQueryBitmapCore(membersItr.next())
            }
            //构造函数参数取多态超类,会导致类型转换,必须显式指定参数类型
            @Suppress("UNCHECKED_CAST")
            val bitmaps1 = bitmaps as Array<IImmutableBitmap>
            val firstBitmap = ImmutableOrBitmap(bitmaps1)
            bitmap = kd.bos.olapServer2.collections.SplitImmutableBitmap(
                firstBitmap,
                secondBitmap,
                this.splitCount
            )
        }
        return bitmap
    }

    fun getImmutableBitmap(dimension: Dimension, member: Member): IImmutableBitmap {

        // The result is cached per member, so the dimension argument only matters on the first
        // call for that member.
        return getOrCreate(virtualResCache, member.globalID) {
            val matcher = NumberSetFilter(0)
            matcher.add(member.position)
            val secondBitmap = kd.bos.olapServer2.collections.VirtualImmutableListLong(
                this.getImmutableListIntCore(dimension),
                matcher.getWhiteListFilter()
            )
            val result: IImmutableBitmap
            if (this.splitCount == 0L) {
                result = secondBitmap
            } else {
                result = kd.bos.olapServer2.collections.SplitImmutableBitmap(
                    this.getQueryBitmapCore(member),
                    secondBitmap,
                    this.splitCount
                )
            }
            // Wrapping makes repeated reads of the same index skip the split or virtual lookup.
            ImmutableBitmapWithCache(result)
        }
    }

    fun getDimensionList(dimension: Dimension): IImmutableListInt {
        return getImmutableListIntCore(dimension)
    }

    fun getMeasureList(measure: Measure): IImmutableList<Any?> {
        return getImmutableListMeasureCore(measure)
    }

    /**
     * Stores the created value on a miss and returns the stored one afterwards; the cast is
     * unchecked, so T must match what was first stored under that UUID.
     */
    private fun <T : Any> getOrCreate(cache: HashMap<UUID, Any>, uuid: UUID, createCore: () -> T): T {
        var result = cache[uuid]
        if (result == null) {
            result = createCore()
            cache[uuid] = result
        }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    internal fun getImmutableListIntCore(dimension: Dimension): IImmutableListInt {
        return getOrCreate(realResCache, dimension.globalID) {
            dataStorage.createImmutableListInt(dimension, splitCount, rowCount)
        }
    }

    internal fun getQueryBitmapCore(member: Member): IQueryBitmap {
        return getOrCreate(realResCache, member.globalID) {
            dataStorage.createQueryBitmap(member.globalID)
        }
    }

    private fun getImmutableListMeasureCore(measure: Measure): IImmutableList<Any?> {
        return getOrCreate(realResCache, measure.globalID) {
            dataStorage.createImmutableListMeasure(measure, rowCount)
        }
    }

    private fun getInvalidQueryBitmapCore(): IQueryBitmap {
        // Cached under the fixed deletedDataUUID rather than an id from metadata.
        return getOrCreate(realResCache, deletedDataUUID) {
            dataStorage.createNamedQueryBitmap("invalid")
        }
    }

    companion object {
        private const val minMembersCount = 7 //成员数达到此值时只使用虚拟位图
        private const val maxMembersCount = 1024 //成员数达到此值时只使用全有效扫描器
        private val deletedDataUUID = UUID(100, 100)
    }


    /**
     * Memoizes only the most recent index and value, so callers gain most when they read the same
     * index several times in a row.
     */
    private class ImmutableBitmapWithCache(private val real: IImmutableBitmap) : IImmutableBitmap {
        /**
         * Starting at -1 makes the first read of any non-negative index go to the wrapped bitmap.
         */
        private var _lastIndex: Long = -1

        private var _lastValue: Long = 0

        override fun get(index: Long): Long {
            // For example, get(5) followed by get(5) calls real.get once, while get(5), get(6),
            // get(5) calls it three times.
            if (_lastIndex == index) {
                return _lastValue
            }

            _lastIndex = index
            _lastValue = real.get(index)
            return _lastValue
        }
    }
}
