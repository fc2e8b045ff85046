/*
 * Reads a long value at any bitmap index by splitting the index into 256-position segments. The
 * segment index finds a packed entry through the segment-info facade, and the entry's offset
 * locates the segment's bytes in the data container. The first of those bytes selects the decoder.
 * Positions outside the entry's window return 0 without reading segment data. The last entry and
 * the last decoded segment each sit in a single-slot cache, so consecutive reads within one
 * segment skip the lookups.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Closeable
import java.util.UUID

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.storages.CubeBigContainerResource

open class MinImmutableBitmap(private val segmentInfoList: ImmutableListSegmentInfoFacade, private val container: IMutableUnFixedSegmentContainer) : IImmutableBitmap,
    Closeable {

    /**
     * Single-slot cache of the last decoded segment, keyed by _lastGetSegmentIndex.
     */
    private var _lastGetSegment: IMinBitmapSegment? = null
    private var _lastGetSegmentIndex: Long = -1

    private var _lastGetSegmentEntryIndex: Long = -1
    /**
     * Reused for every lookup and refilled in place; the starting index of -1 forces the first
     * lookup to fill it.
     */
    private val _lastGetSegmentEntry: MinSegmentInfoEntry = MinSegmentInfoEntry(-1, 0, 0, -1)



    override fun get( index:Long): Long {
        // For example, index 1000 gives segment 3 and remainder 232.
        val segmentIndex = index / segmentLength
        val entry = getSegmentEntry(segmentIndex)

        val remainder = index % segmentLength

        if (entry.frontEmptyCount <= remainder && remainder < entry.frontEmptyCount + entry.validCount) {
            return getSegment(segmentIndex).get(remainder)
        } else {
            return 0
        }
    }


    private fun getSegment( segmentIndex:Long) : IMinBitmapSegment {
        var segment = _lastGetSegment
        if (_lastGetSegmentIndex != segmentIndex || segment == null) {
            // When called from get, the entry for this segment was just filled, so this call hits
            // the entry cache.
            segment = buildSegment(getSegmentEntry(segmentIndex))

            _lastGetSegmentIndex = segmentIndex
            _lastGetSegment = segment
        }

        return segment
    }

    private fun buildSegment( segmentEntry:MinSegmentInfoEntry) : IMinBitmapSegment {
        val buffer = container.immutableObject.getBuffer(segmentEntry.offset)
        val frontEmptyCount = segmentEntry.frontEmptyCount
        val validCount = segmentEntry.validCount
        val segment: IMinBitmapSegment
        // Any other type byte throws NotSupportedException.
        when (buffer.getByte(0)) {
            MinSegmentType.MinBitmap.value -> segment =
                MinBitmapSegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.MinArray.value -> segment =
                MinArraySegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.MinInvArray.value -> segment =
                MinInvArraySegment(buffer, frontEmptyCount, validCount)
            MinSegmentType.RoaringArray.value -> segment =
                RoaringArraySegment(buffer, frontEmptyCount, validCount)

            else -> throw NotSupportedException()
        }

        return segment
    }

    private fun getSegmentEntry(segmentIndex:Long) : MinSegmentInfoEntry {
        val entry = _lastGetSegmentEntry
        if (_lastGetSegmentEntryIndex != segmentIndex) {
            // For a segment index with no record, the facade empties the entry instead of filling
            // it.
            segmentInfoList.fillSegmentEntry(segmentIndex, entry)
            _lastGetSegmentEntryIndex = segmentIndex
        }

        return entry
    }

    override fun close() {
        // Only the facade is closed here; the data container is left open.
        segmentInfoList.close()
    }


    companion object {
        const val segmentLength = 256

        /**
         * Returns EmptyQueryBitmap when the uuid has no metadata. Otherwise the list metadata
         * gives the record count, the offset metadata locates the record table in the index-key
         * container, and segment bytes are read from the index-data container.
         */
        fun create( resource : CubeBigContainerResource, uuid:UUID ) : IImmutableBitmap{
            val pair = resource.uuidMap.tryGetMetadata(uuid)
            if(pair==null){
                return EmptyQueryBitmap
            }

            val (listMetadata, offsetMetadata) = pair
            val res = ContainerByteBufferResource(resource.indexKeyContainer, offsetMetadata)
            val list = ImmutableListSegmentInfo(listMetadata, res)
            val segmentInfoList = ImmutableListSegmentInfoFacade(list)
            return MinImmutableBitmap(segmentInfoList, resource.indexDataContainer)
        }
    }
}
