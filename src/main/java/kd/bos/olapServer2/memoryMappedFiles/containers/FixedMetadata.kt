/*
 * Tracks which pages of a fixed-page file are free, keeping everything inside the header buffer: a
 * count, a list of up to 255 pages waiting to be freed, and two bitsets covering 4 GB of pages. In
 * the released bitset a set bit means free and a clear bit means in use. toBeReleased only queues
 * pages. They become free, and visible to the searches, once release() merges them in. A
 * read-write lock guards the list and the bitsets.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata.FixedHeadFieldCollection

open class FixedMetadata(headBuffer: IByteBuffer, headItems: FixedHeadFieldCollection)
    : AbstractMetadata<FixedHeadFieldCollection>(headBuffer, headItems) {
    /**
     * Header layout, appended in this order: an int count, 1021 bytes for the pending list, then
     * two bitsets of equal size, whose size follows pageByteSize.
     */
    open class FixedHeadFieldCollection(builder: HeadFieldCollectionBuilder, val pageByteSize: Int)
        : AbstractHeadFieldCollection(builder) {

        val countField: FileHeadField;
        val toBeReleasedListField: FileHeadField;
        private val maxBitSetByteSize: Long;
        val toBeReleasedBitSetField: FileHeadField;
        val releasedBitSetField: FileHeadField;

        override val lastField: FileHeadField
            get() = releasedBitSetField

        init {
            countField = builder.addInt()
            toBeReleasedListField = builder.add(1021)
            // 按pageByteSize的大小决定BitSet的大小（覆盖4G空间，按8字节对齐）
            maxBitSetByteSize = ((0x100000000L / pageByteSize / Byte.SIZE_BITS + 1L) + 7L) and 7L.inv();
            // With 16KB pages the size is 2^32/16384/8 = 32768, plus 1, rounded up to a multiple
            // of 8, which gives 32776 bytes; with 1KB pages it comes to 524296.
            toBeReleasedBitSetField = builder.add(maxBitSetByteSize)
            releasedBitSetField = builder.add(maxBitSetByteSize)
        }
    }

    public companion object {
        private const val pageByteSize: Int = 0x4000
        public val defaultFixedSequenceHeadItems: FixedHeadFieldCollection =
                FixedHeadFieldCollection(HeadFieldCollectionBuilder.build("Acme Shrek OLAP Fixed Segment Sequence"), pageByteSize);

        private const val pageByteSize1KB: Int = 0x400
        public val minSegmentInfoHeadItems: FixedHeadFieldCollection =
                FixedHeadFieldCollection(HeadFieldCollectionBuilder.build("Acme Shrek MinBitmap Segment Info"), pageByteSize1KB);
    }

    val headSize = headBuffer.capacity
    val pageByteSize = headItems.pageByteSize.toLong()

    private val _lock = ReentrantReadWriteLock()

    private val _toBeReleasedList: ByteBufferList;
    private val _toBeReleasedBitSet: ByteBufferBitSet;
    private val _releasedBitSet: ByteBufferBitSet;

    init {
        _toBeReleasedList = ByteBufferList(headBuffer, headItems.toBeReleasedListField.offset)
        _toBeReleasedBitSet = ByteBufferBitSet(headBuffer, headItems.toBeReleasedBitSetField.offset, headItems.countField.offset)
        _releasedBitSet = ByteBufferBitSet(headBuffer, headItems.releasedBitSetField.offset, headItems.countField.offset)
    }

    /**
     * Every caller already holds the write lock.
     */
    private fun setFreePage(pageIndex: Int) {
        _releasedBitSet.set(pageIndex)
    }


    /**
     * Clearing the bits removes these pages from the free set, so the searches skip them.
     */
    public fun setUsingPage(fromIndex: Int, pageCount: Int) {
        _lock.write {
            _releasedBitSet.clear(fromIndex, pageCount)
        }
    }

    private fun setToBeReleasedPage(fromIndex: Int, pageCount: Int) {
        _toBeReleasedBitSet.set(fromIndex, pageCount)
    }

    /**
     * Reads and writes the header int directly, without taking the lock.
     */
    public var count: Int get() = headBuffer.getInt(headItems.countField.offset)
        set(value) {
            headBuffer.putInt(headItems.countField.offset, value)
        }

    /**
     * The result is true only if the run of set bits from fromIndex is at least pageCount long.
     * With bits 10 to 14 set and bit 15 clear, fromIndex 10 gives 15 - 10 = 5. If bit 10 is clear
     * the run is 0. A result of zero or less gives false.
     */
    public fun isFreePage(fromIndex: Int, pageCount: Int): Boolean {
        return _lock.read {
            val nextUsingIndex = _releasedBitSet.nextClearBit(fromIndex)
            return nextUsingIndex > 0 && nextUsingIndex - fromIndex >= pageCount
        }
    }

    /**
     * This only searches; the pages stay marked free until setUsingPage clears them.
     */
    public fun tryGetContinuousFreePage(freePageCount: Int): Int {
        return _lock.read {
            _releasedBitSet.tryGetContinuousSetBit(freePageCount)
        }
    }

    /**
     * Returns the lowest-index free page.
     */
    public fun tryGetAFreePage(): Int {
        return _lock.read {
            _releasedBitSet.nextSetBit(0)
        }
    }

    /**
     * Fills the list up to 255 entries and puts the rest in the pending bitset. With 250 entries
     * and pageCount 10, pages fromIndex to fromIndex+4 go to the list and the other 5 go to the
     * bitset.
     */
    public fun toBeReleased(fromIndex: Int, pageCount: Int) {
        _lock.write {
            val listCount = _toBeReleasedList.count

            if (listCount < 255) {
                if (listCount + pageCount <= 255) {
                    for (i in 0 until pageCount) {
                        _toBeReleasedList.add(fromIndex + i)
                    }
                } else {
                    val addToArrayCount = 255 - listCount;
                    for (i in 0 until addToArrayCount) {
                        _toBeReleasedList.add(fromIndex + i)
                    }

                    setToBeReleasedPage(fromIndex + addToArrayCount, pageCount - addToArrayCount)
                }
            } else {
                setToBeReleasedPage(fromIndex, pageCount)
            }
        }
    }

    /**
     * The pending bitset only gets bits once the list holds 255 entries. So an empty list means
     * nothing is pending, and a full list means the bitset must be merged too.
     */
    public fun release() {
        val listCount = _toBeReleasedList.count;
        if (listCount == 0) {
            return
        }

        _lock.write {
            for (i in 0 until listCount) {
                setFreePage(_toBeReleasedList.get(i))
            }
            _toBeReleasedList.clear()

            if (listCount == 255) {
                ///列表已满时，其余待释放页记录在位图中，一并释放
                _releasedBitSet.or(_toBeReleasedBitSet)
                _toBeReleasedBitSet.clear()
            }
        }
    }
}
