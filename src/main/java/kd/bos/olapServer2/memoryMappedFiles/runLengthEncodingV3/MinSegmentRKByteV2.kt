/*
 * Reads values from a run-length segment laid out as one header byte, then rkArrayCount 16-bit row
 * indices where each run starts, then one value per run of a fixed width from 1 to 4 bytes.
 * switchSegment must run before any read, since it derives rkArrayCount from the buffer capacity
 * and every readIndex and readValue offset depends on it. The width classes differ only in how
 * they read one value, while the zero-width variant returns one value for every row and has no
 * buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal abstract class MinSegmentRKByteV2 private constructor() : MinSegmentRK() {
    protected abstract fun getElementByteSize(): Int

    final override fun getCpuL1CacheCount(): Int {
        return 32
    }

    final override fun switchSegment(newBuffer: IByteBuffer) {
        super.switchSegment(newBuffer)
        // Capacity minus the header byte, divided by the bytes per run; e.g. capacity 10 with
        // 1-byte values gives (10 - 1) / 3 = 3 runs.
        rkArrayCount = ((newBuffer.capacity - 1L) / (2 + getElementByteSize())).toIntNoNegative()
    }

    final override fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int {
        // One past the last run yields 65536, the segment row count, so the final run's end is
        // found like any other.
        return if (arrayIndex == rkArrayCount) 65536
        else buffer.getShort(1L + arrayIndex.shl(1)).toIntNoNegative()
    }

    /** 针对0值的专门处理 */
    class MinSegmentRKByte0V2 : AbstractMinSegment() {
        private var specialValue = -1

        fun initSpecialValue(value: Int) {
            specialValue = value
        }

        override fun switchSegment(newBuffer: IByteBuffer) {
            // No buffer backs this variant; its value comes only from initSpecialValue.
            throw NotSupportedException()
        }

        override fun get(segmentRowIndex: Int): Int {
            return specialValue
        }

        override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
            // The row range is inclusive: rows 10..12 fill three slots starting at destPos.
            result.fill(specialValue, destPos, destPos + (endSegmentRowIndex - startSegmentRowIndex) + 1)
        }
    }

    class MinSegmentRKByte1V2 : MinSegmentRKByteV2() {
        override fun getElementByteSize(): Int {
            return 1
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            return buffer.getByte(1L + rkArrayCount.shl(1) + arrayIndex).toIntNoNegative()
        }
    }

    class MinSegmentRKByte2V2 : MinSegmentRKByteV2() {
        override fun getElementByteSize(): Int {
            return 2
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            return buffer.getShort(1L + rkArrayCount.shl(1) + arrayIndex.shl(1)).toIntNoNegative()
        }
    }

    class MinSegmentRKByte3V2 : MinSegmentRKByteV2() {
        /**
         * One scratch array shared by every readValue call on this instance.
         */
        private val _bytes = ByteArray(3)

        override fun getElementByteSize(): Int {
            return 3
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            val bytes = this._bytes
            buffer.getByteArray(1L + rkArrayCount.shl(1) + arrayIndex * 3, bytes, 0, 3)
            return bytes.byte3ToInt()
        }

        private fun ByteArray.byte3ToInt(): Int {
            // Little-endian: byte 0 is the lowest, matching the writer's intToByteArray3.
            return (this[2].toInt() and 0xFF).shl(16) or (this[1].toInt() and 0xFF).shl(8) or (this[0].toInt() and 0xFF)
        }
    }

    class MinSegmentRKByte4V2 : MinSegmentRKByteV2() {
        override fun getElementByteSize(): Int {
            return 4
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            return buffer.getInt(1L + rkArrayCount.shl(1) + arrayIndex.shl(2))
        }
    }
}
