/*
 * Reads a read-only list of ints stored in segments, each possibly encoded differently. A global
 * index is split into a segment number and a row within it. segmentIndexes maps each segment to a
 * packed long that either locates its buffer in containers or marks a special segment. The
 * buffer's first byte selects one of the shared decoders in _segmentTypes, which is repointed and
 * cached with its segment number, so consecutive reads in one segment skip the lookup. Because
 * decoders are reused, a segment from getSegment stays valid only until another segment is
 * selected.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.AbstractSegment
import kd.bos.olapServer2.tools.Res

class ImmutableRunLengthListInt(
    private val segmentIndexes: IImmutableListLong,
    private val containers: IImmutableSegmentContainer,
    override val count: Long) : IImmutableListInt {

    /**
     * -1 never matches a real segment number, so the first read always loads a segment.
     */
    private var _lastSegmentIndex = -1L
    private var _lastMinSegment: AbstractMinSegment = MinSegmentRKByteV2.MinSegmentRKByte0V2()
    /**
     * One decoder instance per type, shared by every segment of that type.
     */
    private val _segmentTypes = createSegmentTypes()

    override fun get(index: Long): Int {
        val segmentIndex = AbstractSegment.getSegmentIndex(index)
        val segmentRowIndex = AbstractSegment.getSegmentRowIndex(index).toIntNoNegative()
        return getSegment(segmentIndex).get(segmentRowIndex)
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        // start and end are both inclusive and must fall inside the list.
        require(start in 0..end)
        require(end < count)
        require(end - start <= result.size)

        val startSegmentIndex = AbstractSegment.getSegmentIndex(start)
        val endSegmentIndex = AbstractSegment.getSegmentIndex(end)

        val segmentStartRowIndex = AbstractSegment.getSegmentRowIndex(start).toIntNoNegative()
        val segmentEndRowIndex = AbstractSegment.getSegmentRowIndex(end).toIntNoNegative()

        val size = endSegmentIndex - startSegmentIndex + 1

        var pos = 0
        // When the range spans segments, the first is read to its last row 0xFFFF and later ones
        // start at row 0.
        val firstSegmentEndRowIndex = if(startSegmentIndex == endSegmentIndex) segmentEndRowIndex else 0xFFFF
        // Rows taken from the first segment; for example, starting at row 65530 in a spanning
        // range gives 6.
        val len = firstSegmentEndRowIndex - segmentStartRowIndex + 1
        getSegment(startSegmentIndex).batchGet(segmentStartRowIndex, firstSegmentEndRowIndex, result, pos)
        pos += len

        if(size == 1L) {
            return
        }

        // Full middle segments of 65536 rows each; with size 2 this range is empty and only the
        // last segment follows.
        for(i in 1..size - 2) {
            getSegment(startSegmentIndex + i).batchGet(0, 0xFFFF, result, pos)
            pos += 65536
        }
        getSegment(startSegmentIndex + size - 1).batchGet(0, segmentEndRowIndex, result, pos)
    }

    private fun getSegment(segmentIndex: Long): AbstractMinSegment {
        if(_lastSegmentIndex != segmentIndex) {
            switchSegment(segmentIndex)
        }
        return _lastMinSegment
    }

    private fun switchSegment(segmentIndex: Long) {
        val offset = segmentIndexes[segmentIndex]
        val buffer: IByteBuffer
        val segmentType: Int
        // A high half of 0xFFFF marks a segment with no buffer; it is decoded as type 0, with its
        // low 32 bits as the special value.
        if((offset ushr 32) == 0xFFFFL){
            buffer = EmptyByteBuffer
            segmentType = 0
        } else{
            buffer = containers.getBuffer(offset)
            // Otherwise the segment's first byte is its type, used as an index into _segmentTypes.
            segmentType = buffer.getByte(0L).toIntNoNegative()
        }

        if(segmentType !in 0..(_segmentTypes.size - 1)){
            throw Res.getRuntimeException(Res.format(Res.ImmutableRunLengthListInt_1, segmentType, _segmentTypes.size))
        }

        val segment = _segmentTypes[segmentType]

        // Type 0 takes its value from the offset itself rather than from a buffer.
        if(segment is MinSegmentRKByteV2.MinSegmentRKByte0V2) {
            segment.initSpecialValue(offset.toInt())
        }else {
            segment.switchSegment(buffer)
        }

        // Segment and index are updated together so getSegment's cache check matches the decoder
        // it returns.
        _lastMinSegment = segment
        _lastSegmentIndex = segmentIndex
    }

    companion object {
        private fun createSegmentTypes(): Array<AbstractMinSegment> {
            // The array index is the segment type byte stored at the start of each segment buffer
            val result = arrayOf<AbstractMinSegment>(
                MinSegmentRKByteV2.MinSegmentRKByte0V2(),

                MinSegmentRKByte.MinSegmentRKByte1(),
                MinSegmentRKByte.MinSegmentRKByte2(),
                MinSegmentRKByte.MinSegmentRKByte3(),
                MinSegmentRKByte.MinSegmentRKByte4(),

                MinSegmentDKByte.MinSegmentDKByte1(),
                MinSegmentDKByte.MinSegmentDKByte2(),
                MinSegmentDKByte.MinSegmentDKByte3(),
                MinSegmentDKByte.MinSegmentDKByte4(),

                MinSegmentRKByteV2.MinSegmentRKByte1V2(),
                MinSegmentRKByteV2.MinSegmentRKByte2V2(),
                MinSegmentRKByteV2.MinSegmentRKByte3V2(),
                MinSegmentRKByteV2.MinSegmentRKByte4V2(),

                MinSegmentDKByteV2.minSegmentDKByte1V2(),
                MinSegmentDKByteV2.minSegmentDKByte2V2(),
                MinSegmentDKByteV2.minSegmentDKByte3V2(),
                MinSegmentDKByteV2.minSegmentDKByte4V2()

            )
            return result
        }
    }
}
