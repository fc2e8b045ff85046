/*
 * Writes one 256-position segment at a time into a compressed bitmap and records where it lives.
 * update checks alignment and hands off to statisticsAndFill, which sizes four candidate encodings
 * from the dirty positions and picks the smallest. createAndFillSegment then allots that many
 * bytes plus a type byte in the data container and fills the matching segment class. It also
 * appends a MinSegmentInfoEntry with the segment's front gap, valid span and offset to the segment
 * info list. The info list lives in the index key container and the segment bytes in the index
 * data container.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Flushable
import java.util.BitSet
import java.util.UUID

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.storages.CubeBigContainerResource

class MinMutableBitmap(
    private val segmentInfoList: IMutableList<MinSegmentInfoEntry>,
    private val container: IMutableUnFixedSegmentContainer,
) : IMinMutableBitmap {
    companion object {
        fun create(
            resource: CubeBigContainerResource,
            member: Member,
        ): IMinMutableBitmap {
            return create(resource, member.globalID)
        }

        fun create(
            resource: CubeBigContainerResource,
            uuid: UUID,
        ): IMinMutableBitmap {
            // Yields the list and offset metadata registered for this uuid, adding them when
            // absent.
            val t = resource.uuidMap.getOrAddMetadata(uuid)
            val listMetadata = t.first
            val offsetMetadata = t.second
            val segmentInfoList: IMutableList<MinSegmentInfoEntry> = MutableListSegmentInfo(
                listMetadata,
                ContainerByteBufferResource(resource.indexKeyContainer, offsetMetadata) as IDynamicByteBufferResource,
            )
            return MinMutableBitmap(segmentInfoList, resource.indexDataContainer)
        }
    }

    override fun update(
        index: Long,
        values: LongArray,
        dirtyFlags: BitSet,
    ) {
        // index must be the first position of a segment, e.g. 512 becomes segment 2.
        require(index >= 0 && index % MinIndexScanner.segmentLength == 0L && values.size == MinIndexScanner.segmentLength)
        return statisticsAndFill(index / MinIndexScanner.segmentLength, values, dirtyFlags)
    }

    private fun statisticsAndFill(
        segmentIndex: Long,
        values: LongArray,
        dirtyFlags: BitSet,
    ) {
        require(values.size == MinIndexScanner.segmentLength)
        val cardinality = dirtyFlags.cardinality()
        // The first and last set bits bound the valid span; e.g. dirty bits 5 and 14 give
        // frontEmptyCount 5 and validCount 10.
        val frontEmptyCount = dirtyFlags.nextSetBit(0)
        val behindEmptyCount = dirtyFlags.previousSetBit(MinIndexScanner.segmentLength - 1)
        val validCount = behindEmptyCount - frontEmptyCount + 1
        // MinArray needs 9 bytes per dirty position, MinBitmap 8 bytes per position of the whole
        // span.
        val arraySize = cardinality * (1 /*byte*/ + 8 /*long*/)
        val bitmapSize = validCount * 8 /*long*/

        //尝试RoaringArray
        val bitCount: Int = this.getBitCount(values, dirtyFlags)
        if (bitCount >= 0) {
            val min = bitCount * 2
            // RoaringArray wins when 2 bytes per set bit beat both; e.g. 10 dirty values with 30
            // set bits cost 60 against 90 and 80.
            if (min < arraySize && min < bitmapSize) {
                this.createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.RoaringArray, min, frontEmptyCount, validCount)
                return
            }
        }

        //尝试取反数组
        if (arraySize >= bitmapSize) {
            //只尝试MinInvArray、MinBitmap
            val negativeOneCount = getNegativeOneCount(dirtyFlags, values)
            // Reached when MinArray is no smaller than MinBitmap; MinInvArray drops -1 values,
            // e.g. 8 of 10 being -1 costs 18 bytes against 80.
            val invArraySize = (validCount - negativeOneCount) * (1 /*byte*/ + 8 /*long*/)
            //继续尝试MinInvArray
            if (invArraySize < bitmapSize) {
                this.createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.MinInvArray, invArraySize, frontEmptyCount, validCount)
                return
            }

            //尝试MinBitmap
            this.createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.MinBitmap, bitmapSize, frontEmptyCount, validCount)
            return
        }

        //尝试MinArray
        this.createAndFillSegment(segmentIndex, values, dirtyFlags, MinSegmentType.MinArray, arraySize, frontEmptyCount, validCount)
    }

    /**
     * @return 0-256, or -1 when the count exceeds 256
     */
    private fun getBitCount(
        values: LongArray,
        dirtyFlags: BitSet,
    ): Int {
        var bitCount = 0
        var index = dirtyFlags.nextSetBit(0)
        while (index >= 0) {
            bitCount += values[index].countOneBits()
            index = dirtyFlags.nextSetBit(index + 1)
            // Stops early once past 256 bits, since a single -1 value already contributes 64.
            if (bitCount > MinIndexScanner.segmentLength) {
                return -1
            }
        }
        return bitCount
    }

    private fun getNegativeOneCount(
        dirtyFlags: BitSet,
        values: LongArray,
    ): Int {
        var negativeOneCount = 0
        var index = dirtyFlags.nextSetBit(0)
        while (index >= 0) {
            if (values[index] == -1L) {
                negativeOneCount++
            }
            index = dirtyFlags.nextSetBit(index + 1)
        }
        return negativeOneCount
    }

    private fun createAndFillSegment(
        segmentIndex: Long,
        values: LongArray,
        dirtyFlags: BitSet,
        type: MinSegmentType,
        bufferSize: Int,
        frontEmptyCount: Int,
        validCount: Int,
    ) {
        // The extra byte holds the segment type, written at offset 0 as MinInvArraySegment.fill
        // does.
        val offset = container.allot(bufferSize.toLong() + 1 /*type*/)
        val buffer = container.immutableObject.getBuffer(offset)
        val bitmap: IMinBitmapSegment = when (type) {
            MinSegmentType.MinBitmap -> MinBitmapSegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.MinArray -> MinArraySegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.MinInvArray -> MinInvArraySegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.RoaringArray -> RoaringArraySegment(buffer, frontEmptyCount, validCount)
            else -> throw NotSupportedException()
        }
        // The data is written before the info entry is appended, so the list gains the entry only
        // after its segment's bytes are in place.
        bitmap.fill(values, dirtyFlags)
        // The entry records segmentIndex, the front gap, the valid span and the container offset
        // that readers use to locate this segment's bytes.
        this.segmentInfoList.add(MinSegmentInfoEntry(segmentIndex, frontEmptyCount, validCount, offset))

        //flush
        (segmentInfoList as? Flushable)?.flush()
    }
}
