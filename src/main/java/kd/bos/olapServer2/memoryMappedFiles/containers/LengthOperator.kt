/*
 * Reads and writes a segment length stored in a 1-, 2- or 4-byte field in front of the segment.
 * create picks the narrowest width that can hold segmentMaxByteSize - 1, and only three shared
 * instances exist, because the constructor is private. The same operator must be used to put and
 * to get a given length, since get reads exactly byteSize bytes at the offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * 用来把一个长度值放入长度位置
 */
class LengthOperator private constructor(val byteSize: Long) {
    companion object {
        /**
         * Widths follow the largest stored length, segmentMaxByteSize - 1. For example, 256 gives
         * 255, so one byte; 257 gives 256, so two bytes; 65537 gives 65536, so four bytes. Zero or
         * negative sizes throw.
         */
        fun create(segmentMaxByteSize: Int): LengthOperator {
            return when (segmentMaxByteSize - 1) {
                in 0x00000000..0x000000FF -> OneByteLengthOperator
                in 0x00000100..0x0000FFFF -> TwoByteLengthOperator
                in 0x00010000..0x00FFFFFF -> fourByteLengthOperator
                in 0x01000000..Int.MAX_VALUE -> fourByteLengthOperator
                else -> throw RuntimeException("segmentMaxByteSize = $segmentMaxByteSize cannot be zero or negative!")
            }
        }

        private val OneByteLengthOperator: LengthOperator = LengthOperator(1);

        private val TwoByteLengthOperator: LengthOperator = LengthOperator(2);

        private val FourByteLengthOperator: LengthOperator = LengthOperator(4);

        public val fourByteLengthOperator: LengthOperator
            get() = FourByteLengthOperator
    }

    /**
     * One- and two-byte values go through toLongNoNegative; four-byte values are sign-extended by
     * toLong.
     */
    public operator fun get(buffer: IByteBuffer, byteOffset: Long): Long {
        return when {
            byteSize == 1L -> buffer.getByte(byteOffset).toLongNoNegative()
            byteSize == 2L -> buffer.getShort(byteOffset).toLongNoNegative();
            byteSize == 4L -> buffer.getInt(byteOffset).toLong();
            else -> throw RuntimeException("segmentMaxByteSize = ${byteSize} cannot be zero or negative!");
        }
    }

    /**
     * Higher bits beyond the field width are dropped. For example, 300 put in one byte reads back
     * as 44.
     */
    public fun put(buffer: IByteBuffer, byteOffset: Long, length: Long) {
        when {
            byteSize == 1L -> {
                buffer.putByte(byteOffset, length.toInt().toByte());
            }
            byteSize == 2L -> {
                buffer.putShort(byteOffset, length.toInt().toShort());
            }
            byteSize == 4L -> {
                buffer.putInt(byteOffset, length.toInt());
            }
            else -> throw RuntimeException("segmentMaxByteSize = ${byteSize} cannot be zero or negative!");
        }

    }
}
