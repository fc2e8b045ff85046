/*
 * Appends blocks of exactly 65536 ints as compressed segments and records one long per block in
 * segmentIndexes. Each add runs statistics to pick a format and its exact byte size. Unless the
 * block is constant, add then allots that many bytes from containers, and fill writes the block
 * there. statistics must come first, because fill uses the type, width and base it sets. A
 * constant block needs no storage and is encoded in the index itself, while the other layouts are
 * the ones the MinSegmentRKByte readers decode.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.tools.Res

class MutableRunLengthListInt(
    private val segmentIndexes: IMutableListLong,
    private val containers: IMutableUnFixedSegmentContainer
) : Flushable {

    fun add(values: IntArray) {
        // Only complete segments are accepted; a shorter final block fails this check.
        require(SegmentValueSize == values.size)
        val compressor = MinSegmentCompressor(values)
        compressor.statistics()
        // 高位标记0xFFFF表示inline格式，低位直接保存值
        val segmentIndex = if (compressor.byteSize == 0L) 0xFFFF00000000L or compressor.startValue.toLong()
        else {
            // 采用不定大小的Container
            containers.allot(compressor.byteSize).apply {
                // Inside apply, this is the index returned by allot; it both locates the buffer
                // and becomes the value stored in segmentIndexes.
                val buffer = containers.immutableObject.getBuffer(this)
                compressor.fill(buffer)
            }
        }
        segmentIndexes.add(segmentIndex)
    }

    override fun flush() {
        ((segmentIndexes as? Flushable))?.flush()
    }

    private class MinSegmentCompressor(private val values: IntArray) {
        private var elementByteSize = -1
        val byteSize get() = _byteSize
        private var _byteSize = -1L

        val startValue get() = _startValue
        private var _startValue = 0

        private var compressType = CompressType.DK

        val byteArray = ByteArray(3)

        fun statistics() {
            // maxAndMinValue returns the pair as (min, max), which matches this destructuring
            // order.
            val (minValue, maxValue) = values.maxAndMinValue()
            when {
                // 值完全相同，压缩成inline格式
                maxValue == minValue -> {
                    compressType = CompressType.RK
                    _byteSize = 0
                    _startValue = minValue
                }
                else -> {
                    // calcByteSize throws on negative input, so a negative maximum or a range that
                    // overflows Int rejects the block.
                    val dkEleByteSize = calcByteSize(maxValue - minValue)
                    val eleByteSize = calcByteSize(maxValue)

                    // minSegment最多就dkByteSize字节
                    // 判断是否适合按rkb的描述来组织，标准为小于等于dkByteSize的字节数
                    val rkMaxArraySize = SegmentValueSize * dkEleByteSize / (2 + eleByteSize)

                    // 按原始数值和前一个元素进行对比
                    var rkArraySize = 0
                    // Runs are counted as changes from the previous value, and the count must stay
                    // below rkMaxArraySize; e.g. a range width of 1 and a value width of 2 give
                    // 65536 * 1 / 4 = 16384, so 16384 or more runs fall back to DK.
                    var lastValue = -1
                    for (v in values) {
                        if (v == lastValue) continue

                        rkArraySize += 1
                        if (rkArraySize >= rkMaxArraySize) {
                            rkArraySize = -1
                            break
                        }
                        lastValue = v
                    }

                    if (rkArraySize >= 0) {
                        // One header byte plus, per run, a 2-byte start row and one value; e.g. 3
                        // runs of 1-byte values give 1 + 3 * 3 = 10 bytes, which the reader turns
                        // back into 3 runs.
                        _byteSize = 1 + rkArraySize * (eleByteSize + 2L)
                        compressType = CompressType.RK
                        elementByteSize = eleByteSize
                    } else {
                        // 如果最小值为0，那么可以省略最小值
                        if (dkEleByteSize == eleByteSize) {
                            // Subtracting the minimum would not narrow the width, so no base is
                            // stored and values are written unchanged.
                            _startValue = 0
                            _byteSize = 1L + SegmentValueSize * dkEleByteSize
                        } else {
                            // e.g. values 1000..1200: the maximum needs 2 bytes but the range of
                            // 200 needs 1, so a 4-byte base is kept, for 1 + 4 + 65536 bytes in
                            // all.
                            _startValue = minValue
                            _byteSize = 1L + 4 + SegmentValueSize * dkEleByteSize
                        }
                        compressType = CompressType.DK
                        elementByteSize = dkEleByteSize
                    }
                }
            }
        }

        fun fill(buffer: IByteBuffer) {
            when (compressType) {
                CompressType.DK -> compressByDK(buffer)
                CompressType.RK -> compressByRK(buffer)
            }
        }

        /** 压缩成和DK类似的格式 */
        private fun compressByDK(buffer: IByteBuffer) {
            // Must agree with statistics: a base of 0 means only the header byte, otherwise the
            // 4-byte base follows it at offset 1.
            var position = when (startValue) {
                0 -> {
                    buffer.putByte(0, (0x00.shl(6) + (elementByteSize + 4)).toByte())
                    1L
                }
                else -> {
                    // toByte keeps only the low 8 bits, so the stored tag is elementByteSize + 12
                    // (13 to 16), apart from 5 to 8 for the base-less form and 9 to 12 for RK.
                    buffer.putByte(0, (0x40.shl(6) + (elementByteSize + 4 + 4 + 4)).toByte())
                    buffer.putInt(1L, startValue)
                    5L
                }
            }

            when (elementByteSize) {
                1 -> {
                    for (v in values) {
                        buffer.putByte(position, (v - startValue).toByte())
                        position += 1
                    }
                }
                2 -> {
                    for (v in values) {
                        buffer.putShort(position, (v - startValue).toShort())
                        position += 2
                    }
                }
                3 -> {
                    for (v in values) {
                        val byte = byteArray
                        // intToByteArray3 writes the low byte first, and the shared 3-byte array
                        // is overwritten for each value.
                        intToByteArray3(byte, v - startValue)
                        buffer.putByteArray(position, byte)
                        position += 3
                    }
                }
                4 -> {
                    for (v in values) {
                        buffer.putInt(position, v - startValue)
                        position += 4
                    }
                }
                else -> throw Res.getRuntimeException(Res.CommonException_4)
            }
        }

        private fun compressByRK(buffer: IByteBuffer) {
            // 写标识和rkp
            var position = 1L
            buffer.putByte(0, (elementByteSize + 4 + 4).toByte())
            var lastValue = -1
            // This pass writes the start row of every run; the value pass below must apply the
            // same change test, so that the index and value arrays stay aligned.
            for (i in 0..values.size - 1) {
                if (lastValue != values[i]) {
                    buffer.putShort(position, i.toShort())
                    lastValue = values[i]
                    position += 2
                }
            }
            // 按实际情况写入值
            lastValue = -1
            // lastValue was reset to -1, so this pass sees the same run boundaries as the index
            // pass.
            when (elementByteSize) {
                1 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            buffer.putByte(position, v.toByte())
                            lastValue = v
                            position += 1
                        }
                    }
                }
                2 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            buffer.putShort(position, v.toShort())
                            lastValue = v
                            position += 2
                        }
                    }
                }
                3 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            val byte = byteArray
                            intToByteArray3(byte, v)
                            buffer.putByteArray(position, byte)
                            lastValue = v

                            position += 3
                        }
                    }
                }
                4 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            buffer.putInt(position, v)
                            lastValue = v
                            position += 4
                        }
                    }
                }
                else -> throw Res.getRuntimeException(Res.CommonException_4)
            }
        }

        companion object {
            private fun intToByteArray3(bytes: ByteArray, value: Int) {
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
            }

            private fun IntArray.maxAndMinValue(): Pair<Int, Int> {
                var max = Int.MIN_VALUE
                var min = Int.MAX_VALUE
                for (p in this) {
                    if (p > max) max = p
                    if (p < min) min = p
                }
                return Pair(min, max)
            }

            /* 根据值的大小,计算字节流需要占用的字节数量 */
            private fun calcByteSize(value: Int): Int =
                when (value) {
                    in 0x00..0xFF -> 1
                    in 0x100..0xFFFF -> 2
                    in 0x10000..0xFFFFFF -> 3
                    in 0x1000000..0x7FFFFFFF -> 4
                    else -> throw Res.getRuntimeException(Res.CommonException_5)
                }
        }
    }

    enum class CompressType {
        /**  不同值领引表类型压缩格式 */
        RK,
        /** 起始数+差分值类型压缩格式 */
        DK
    }

    companion object {
        /**
         * 65536 values per segment, so each row index fits in 16 bits and 65536 serves as the end
         * value readIndex returns.
         */
        internal const val SegmentValueSize = 64.shl(10)
    }
}
