/*
 * Lays out a run segment as one skipped byte followed by records of a two-byte start row and a
 * value of one to four bytes, so record i begins at byte 1 + i × (2 + width) and its value at byte
 * 3 + i × (2 + width).
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class MinSegmentRKByte private constructor(): MinSegmentRK() {
    /**
     * Records that fit in 64 bytes: width 1 gives 64 / 3 = 21, width 4 gives 10.
     */
    final override fun getCpuL1CacheCount(): Int {
        return 64 / (2 + getElementByteSize())
    }

    /**
     * super resets the buffer and cache first; then, e.g., capacity 31 at width 1 gives (31 - 1) /
     * 3 = 10 records.
     */
    final override fun switchSegment(newBuffer: IByteBuffer) {
        super.switchSegment(newBuffer)
        //去掉首字节后按每组(索引+值)的大小计算数组个数
        rkArrayCount = ((newBuffer.capacity - 1) / (2 + getElementByteSize())).toIntNoNegative()
    }

    /**
     * 获取元素的字节大小
     */
    protected abstract fun getElementByteSize() : Int
    final override fun readIndex(buffer: IByteBuffer, arrayIndex: Int): Int {
        // The count itself yields 0x10000, one above the largest two-byte start, so searches
        // reaching the end find a start past the target.
        return if(arrayIndex == rkArrayCount)
            0x01_00_00
        else
            buffer.getShort(1L + arrayIndex * (2 + getElementByteSize())).toIntNoNegative();
    }

    class MinSegmentRKByte1 : MinSegmentRKByte() {
        override fun getElementByteSize(): Int {
            return 1
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            return buffer.getByte(3L + arrayIndex * 3).toIntNoNegative()
        }
    }

    class MinSegmentRKByte2 : MinSegmentRKByte() {
        override fun getElementByteSize(): Int {
            return 2
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            return buffer.getShort(3L + (arrayIndex shl 2)).toIntNoNegative()
        }
    }

    class MinSegmentRKByte3 : MinSegmentRKByte() {
        /**
         * Scratch bytes reused by each readValue call.
         */
        private val _bytes = ByteArray(3)
        override fun getElementByteSize(): Int {
            return 3
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            val bytes = _bytes
            buffer.getByteArray(3L + arrayIndex * 5, bytes, 0, 3)
            return byte3ToInt(bytes)
        }

        private fun byte3ToInt(bytes:ByteArray) :Int{
            return bytes[2].toInt().and(255).shl(16) or
                    bytes[1].toInt().and(255).shl(8) or bytes[0].toInt().and(255)
        }
    }

    class MinSegmentRKByte4 : MinSegmentRKByte() {
        override fun getElementByteSize(): Int {
            return 4
        }

        override fun readValue(buffer: IByteBuffer, arrayIndex: Int): Int {
            // Full four-byte value read as a plain int, without unsigned conversion.
            return buffer.getInt(3L + arrayIndex * 6)
        }
    }
}
