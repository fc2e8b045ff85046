/*
 * Represents which dimension members a filter matches, as one of four kinds combined by and/or:
 * EmptyBitmap matches none, FullBitmap means no filter, MatchBitmap marks members in a BitSet, and
 * StoredFullBitmapT matches every stored member plus an optional BitSet of extra members. Each
 * and/or dispatches on the other operand's kind, and where two BitSets merge the left one is
 * cloned first, though some results return an operand or take over its BitSet. Kinds not handled
 * by a branch raise NotSupportedException. optimize trims a stored-full bitmap's extra set in
 * place to DynamicCalc members.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.MemberStorageTypes

abstract class AbstractMatchBitmap {

    /**
     * 按 BitSet 标记命中的成员
     */
    private class MatchBitmap(val bitMap: BitSet) : AbstractMatchBitmap() {
        /**
         * The clone keeps both operands unchanged; an empty intersection collapses to EmptyBitmap
         * so callers can test for no match by identity.
         */
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when {
                other == EmptyBitmap -> EmptyBitmap
                other == FullBitmap -> this
                other is MatchBitmap -> {
                    val result = bitMap.clone() as BitSet
                    result.and(other.bitMap)
                    if (result.isEmpty) {
                        EmptyBitmap
                    } else {
                        MatchBitmap(result)
                    }
                }
                // Intersecting with stored-full keeps this bitmap exactly, whatever extra bits the
                // other holds.
                other is StoredFullBitmapT -> {
                    this
                }
                else -> throw NotSupportedException()
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when {
                other == EmptyBitmap -> this
                other == FullBitmap -> FullBitmap
                other is MatchBitmap -> {
                    val result = bitMap.clone() as BitSet
                    result.or(other.bitMap)
                    MatchBitmap(result)
                }
                // The union becomes stored-full, carrying this BitSet merged into the other's
                // extra members.
                other is StoredFullBitmapT -> orStoredFullBitmap(other, this)
                else -> throw NotSupportedException()
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return bitMap.nextSetBit(fromIndex)
        }

        override fun isMark(index: Int): Boolean {
            return bitMap[index]
        }

        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Match

        override fun toString(): String {
            return "MatchBitmap $bitMap"
        }
    }

    abstract fun and(other: AbstractMatchBitmap): AbstractMatchBitmap
    abstract fun or(other: AbstractMatchBitmap): AbstractMatchBitmap
    abstract fun nextSetBit(fromIndex: Int): Int
    abstract fun isMark(index: Int): Boolean
    /**
     * Lets callers branch on the kind without knowing the private classes.
     */
    abstract val matchBitmapType: MatchBitmapType

    /**
     * 存储成员全部命中, bitMap 为另外命中的成员, 可为空
     */
    private class StoredFullBitmapT(val bitMap: BitSet?) : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when {
                other == EmptyBitmap -> EmptyBitmap
                other == FullBitmap -> this
                other is StoredFullBitmapT -> andStoredFullBitmap(this, other)
                // The MatchBitmap operand is returned as is, mirroring MatchBitmap.and.
                other is MatchBitmap -> other
                else -> throw NotSupportedException()
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when {
                other == EmptyBitmap -> this
                other == FullBitmap -> FullBitmap
                other is StoredFullBitmapT -> orStoredFullBitmap(this, other)
                other is MatchBitmap -> orStoredFullBitmap(this, other)
                else -> throw NotSupportedException()
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            // A null extra set means no extra members, so the search ends at once.
            bitMap ?: return -1
            return bitMap.nextSetBit(fromIndex)
        }

        override fun isMark(index: Int): Boolean {
            // Stored members are not recorded here, so no single index can be answered.
            throw NotSupportedException()
        }

        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.StoredFull

        override fun toString(): String {
            return "StoredFullBitmap $bitMap"
        }
    }

    /**
     * Matches nothing: it absorbs every and and is the identity for or.
     */
    object EmptyBitmap : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return this
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return other
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return -1
        }

        override fun isMark(index: Int): Boolean {
            return false
        }

        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Empty

        override fun toString(): String {
            return "EmptyBitmap"
        }
    }

    /**
     * 无过滤条件
     */
    object FullBitmap : AbstractMatchBitmap() {
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return other
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return this
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return fromIndex
        }

        override fun isMark(index: Int): Boolean {
            return true
        }

        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Full

        override fun toString(): String {
            return "FullBitmap"
        }
    }

    companion object {

        /**
         * The given BitSet is held directly, not copied.
         */
        fun create(bitMap: BitSet): AbstractMatchBitmap {
            return MatchBitmap(bitMap)
        }

        fun createStoredFullBitmap(bitMap: BitSet?): AbstractMatchBitmap {
            return StoredFullBitmapT(bitMap)
        }

        /**
         * Shared stored-full instance with no extra members.
         */
        val storedFullBitmap: AbstractMatchBitmap = StoredFullBitmapT(null)

        /**
         * Mutates the BitSet in place, keeping only members stored as DynamicCalc; with bits {1,
         * 4} where only member 4 is DynamicCalc, the set becomes {4}; an emptied set stays
         * non-null.
         */
        fun optimize(matchBitmap: AbstractMatchBitmap, dim: Dimension) {
            if (matchBitmap is StoredFullBitmapT && matchBitmap.bitMap != null) {
                val bitmap = matchBitmap.bitMap
                var i = bitmap.nextSetBit(0)
                while (i >= 0) {
                    if (dim.members[i].storageType != MemberStorageTypes.DynamicCalc) {
                        bitmap.clear(i)
                    }
                    // Searching from i + 1 moves past the bit just checked.
                    i = bitmap.nextSetBit(i + 1)
                }
            }
        }

        private fun andStoredFullBitmap(x: StoredFullBitmapT, y: StoredFullBitmapT): AbstractMatchBitmap {
            val xBits = x.bitMap
            val yBits = y.bitMap
            // If either side has no extras the intersection has none, so the shared instance is
            // returned.
            if (xBits == null || yBits == null) {
                return storedFullBitmap
            }

            val result = xBits.clone() as BitSet
            result.and(yBits)

            // An empty intersection is stored as null, matching how no extras are shown elsewhere.
            if (result.isEmpty) {
                return StoredFullBitmapT(null)
            }
            return StoredFullBitmapT(result)
        }

        private fun orStoredFullBitmap(x: StoredFullBitmapT, y: StoredFullBitmapT): StoredFullBitmapT {
            val xBits = x.bitMap
            val yBits = y.bitMap
            return when {
                // With no extras on x the result takes y's BitSet itself, so the two share it;
                // with none on y, x is returned.
                xBits == null -> StoredFullBitmapT(yBits)
                yBits == null -> x
                else -> {
                    val result = xBits.clone() as BitSet
                    result.or(yBits)
                    StoredFullBitmapT(result)
                }
            }
        }

        private fun orStoredFullBitmap(x: StoredFullBitmapT, y: MatchBitmap): StoredFullBitmapT {
            val xBits = x.bitMap
            return when {
                // As above, the result shares y's BitSet rather than a copy.
                xBits == null -> StoredFullBitmapT(y.bitMap)
                else -> {
                    val result = xBits.clone() as BitSet
                    result.or(y.bitMap)
                    StoredFullBitmapT(result)
                }
            }
        }
    }
}
