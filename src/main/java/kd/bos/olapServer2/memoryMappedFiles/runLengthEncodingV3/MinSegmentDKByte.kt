/*
 * Reads a segment's rows as fixed-width values of one to four bytes, row r starting at byte offset
 * + r × width, from the buffer set by switchSegment, which must be called before any read because
 * the default buffer is EmptyByteBuffer. batchGet fills an inclusive row range into result from
 * destPos: widths one and two bulk-read ints and unpack them in place, width three assembles each
 * value from bytes with the low byte first, and width four copies ints directly.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * The private constructor limits subclasses to the four width classes nested here.
 */
abstract class MinSegmentDKByte private constructor(): AbstractMinSegment() {
    final override fun switchSegment(newBuffer: IByteBuffer) {
        buffer = newBuffer
    }

    final override fun batchGet(startSegmentRowIndex: Int, endSegmentRowIndex: Int, result: IntArray, destPos: Int) {
        batchGetCore(buffer, startSegmentRowIndex, endSegmentRowIndex, result, destPos)
    }

    protected abstract fun batchGetCore(
        buffer: IByteBuffer,
        startIndex: Int,
        endIndex: Int,
        result: IntArray,
        intArrayOffset: Int)

    protected var buffer: IByteBuffer = EmptyByteBuffer

    /**
     * One byte per row; offset is the byte position of row 0 and defaults to 1.
     */
    class MinSegmentDKByte1(val offset: Long = 1) : MinSegmentDKByte() {
        override fun get(segmentRowIndex: Int): Int {
            return buffer.getByte(segmentRowIndex + offset).toIntNoNegative()
        }

        override fun batchGetCore(
            buffer: IByteBuffer,
            startIndex: Int,
            endIndex: Int,
            result: IntArray,
            intArrayOffset: Int
        ) {
            //左闭右闭
            val intArraySize = endIndex - startIndex + 1
            //取读取的起始位置
            val position = startIndex + offset
            //读取的4个字节数量
            val len = intArraySize shr 2
            // Reads len ints, that is 4 × len bytes, into result[intArrayOffset until
            // intArrayOffset + len]; each int holds four consecutive rows.
            buffer.getIntArray(position, result, intArrayOffset, len)
            //从后向前处理，避免覆盖
            for (i in len - 1 downTo 0) {
                val temp = (i shl 2) + intArrayOffset//结果开始写入的位置
                // Runs backwards because int i unpacks into slots 4i..4i+3 past intArrayOffset,
                // never before slot i, so each packed int is read before it is overwritten; e.g.
                // 10 rows give len 2: int 1 fills slots 4..7, then int 0 fills 0..3, with the
                // lowest byte as the earliest row.
                val item = result[i + intArrayOffset]
                result[temp] = item.and(255)
                result[temp + 1] = item.ushr(8).and(255)
                result[temp + 2] = item.ushr(16).and(255)
                result[temp + 3] = item.ushr(24).and(255)
            }

            // Rows left over after whole ints, 0 to 3; with 10 rows this is 2, read byte by byte.
            if ((intArraySize and 3) != 0) {
                //多处理一部分
                batchGetByDK1ByteMore(buffer, position, result, intArrayOffset, len, intArraySize and 3)
            }
        }

        private fun batchGetByDK1ByteMore(
            buffer: IByteBuffer,
            position: Long,
            result: IntArray,
            intArrayOffset: Int,
            len: Int,
            remainder: Int
        ) {
            // Index of the first leftover row, used both as the byte distance from position and as
            // the slot distance from intArrayOffset.
            val byteStart = len shl 2
            when (remainder) {
                1 -> {
                    result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt().and(255)
                }
                2 -> {
                    result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt().and(255)
                    result[byteStart + intArrayOffset + 1] = buffer.getByte(position + byteStart + 1).toInt().and(255)
                }
                3 -> {
                    result[byteStart + intArrayOffset] = buffer.getByte(position + byteStart).toInt().and(255)
                    result[byteStart + intArrayOffset + 1] = buffer.getByte(position + byteStart + 1).toInt().and(255)
                    result[byteStart + intArrayOffset + 2] = buffer.getByte(position + byteStart + 2).toInt().and(255)
                }
            }
        }
    }

    class MinSegmentDKByte2(val offset: Long = 1) : MinSegmentDKByte() {
        override fun get(segmentRowIndex: Int): Int {
            return buffer.getShort((segmentRowIndex shl 1) + offset).toIntNoNegative()
        }

        override fun batchGetCore(
            buffer: IByteBuffer,
            startIndex: Int,
            endIndex: Int,
            result: IntArray,
            intArrayOffset: Int
        ) {
            //左闭右闭
            val intArraySize = endIndex - startIndex + 1
            //取读取的起始位置
            val position = (startIndex shl 1) + offset
            //读取的4个字节数量
            val len = intArraySize shr 1
            // Each int read here packs two rows, so len is half the row count rounded down.
            buffer.getIntArray(position, result, intArrayOffset, len)
            //从后向前处理，避免覆盖
            for (i in len + intArrayOffset - 1 downTo intArrayOffset) {
                // i is the absolute slot of a packed int; its rows go to intArrayOffset + 2(i -
                // intArrayOffset) and the slot after it, high half first because for the first int
                // the low half lands on slot i itself. E.g. intArrayOffset 3 with 5 rows: slot 4
                // fills 5 and 6, then slot 3 fills 3 and 4.
                result[i * 2 - intArrayOffset + 1] = result[i].ushr(16).and(65535)
                result[i * 2 - intArrayOffset] = result[i].and(65535)
            }

            // An odd count leaves one row, read as a short at position + 4 × len into slot
            // intArrayOffset + 2 × len; in the example above, slot 7.
            if ((intArraySize % 2) > 0) {
                //多处理一部分
                result[2 * len + intArrayOffset] = buffer.getShort(position + len * 4).toInt().and(65535)
            }
        }
    }

    class MinSegmentDKByte3(val offset: Long = 1) : MinSegmentDKByte() {
        /**
         * Scratch array reused by every get call instead of allocating one per read.
         */
        private val _bytes = ByteArray(3)
        override fun get(segmentRowIndex: Int): Int {
            buffer.getByteArray(segmentRowIndex * 3 + offset, _bytes, 0, 3)
            return byte3ToInt(_bytes)
        }

        override fun batchGetCore(buffer: IByteBuffer, startIndex: Int, endIndex: Int, result: IntArray, intArrayOffset: Int) {
            val elementCount = endIndex - startIndex + 1
            // Batch reads allocate a fresh array of three bytes per row; position is computed in
            // Long.
            val bytes = ByteArray(elementCount * 3)
            val position = startIndex * 3L + offset
            buffer.getByteArray(position, bytes, 0, elementCount * 3)

            //每3个字节按低位在前组成一个值
            var byteIndex = 0
            for (i in 0 until elementCount) {
                // Low byte first: bytes 0x01, 0x02, 0x03 give 0x030201.
                result[i + intArrayOffset] = bytes[byteIndex + 2].toInt().and(255).shl(16) or
                        bytes[byteIndex + 1].toInt().and(255).shl(8) or bytes[byteIndex].toInt().and(255)
                byteIndex += 3
            }
        }

        private fun byte3ToInt(bytes:ByteArray) :Int{
            return bytes[2].toInt().and(255).shl(16) or
                    bytes[1].toInt().and(255).shl(8) or bytes[0].toInt().and(255)
        }
    }

    /**
     * Plain int per row, so no unsigned conversion or unpacking is applied.
     */
    class MinSegmentDKByte4(val offset: Long = 1) : MinSegmentDKByte() {
        override fun get(segmentRowIndex: Int): Int {
            return buffer.getInt((segmentRowIndex shl 2) + offset)
        }

        override fun batchGetCore(
            buffer: IByteBuffer,
            startIndex: Int,
            endIndex: Int,
            result: IntArray,
            intArrayOffset: Int
        ) {
            //左闭右闭
            val intArraySize = endIndex - startIndex + 1
            //取读取的起始位置
            val position = (startIndex shl 2) + offset
            buffer.getIntArray(position, result, intArrayOffset, intArraySize)
        }
    }
}
