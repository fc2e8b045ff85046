/*
 * Reads values stored as offsets from a per-segment start value: switchSegment hands the buffer to
 * a width-specific MinSegmentDKByte and reads the start value as an int at byte 1, and every read
 * adds it back.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * DK 类型的最小段，读取的值都加上段内存储的开始值
 */
class MinSegmentDKByteV2(private val dkByteDelegate: MinSegmentDKByte) : AbstractMinSegment() {
    /**
     * Offset 5 places row 0 after byte 0 and the four-byte start value at bytes 1 to 4.
     */
    companion object {
        fun minSegmentDKByte1V2(): MinSegmentDKByteV2 = MinSegmentDKByteV2(MinSegmentDKByte.MinSegmentDKByte1(5))
        fun minSegmentDKByte2V2(): MinSegmentDKByteV2 = MinSegmentDKByteV2(MinSegmentDKByte.MinSegmentDKByte2(5))
        fun minSegmentDKByte3V2(): MinSegmentDKByteV2 = MinSegmentDKByteV2(MinSegmentDKByte.MinSegmentDKByte3(5))
        fun minSegmentDKByte4V2(): MinSegmentDKByteV2 = MinSegmentDKByteV2(MinSegmentDKByte.MinSegmentDKByte4(5))
    }

    override fun get(segmentRowIndex: Int): Int {
        return dkByteDelegate[segmentRowIndex] + startValue
    }

    override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
        dkByteDelegate.batchGet(startSegmentRowIndex, endSegmentRowIndex, result, destPos)
        // Adds startValue to the slots the delegate just filled, e.g. rows 2 to 4 at destPos 10
        // touch slots 10, 11 and 12; the sum wraps on Int overflow.
        for (i in destPos until destPos + (endSegmentRowIndex - startSegmentRowIndex) + 1) {
            result[i] += startValue
        }
    }

    override fun switchSegment(newBuffer: IByteBuffer) {
        dkByteDelegate.switchSegment(newBuffer)
        startValue = newBuffer.getInt(1L)
    }

    /**
     * 开始值
     */
    private var startValue: Int = 0
}
