/*
 * Stores a run of non-negative integers as fixed-width values packed back to back in an
 * IByteBuffer, starting at _offset. The width is 1 to 4 bytes and comes from the
 * DynamicSizeRange's elementByteSize. add writes each new value at the current end and bumps the
 * count; get, batchGet and the iterator read values back. Multi-byte values assembled by hand are
 * little-endian. nextSegmentOffset marks the byte just past the last value, and createInstance
 * restarts the same region at a new width with no values.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

class RunLengthSimpleSegment(buffer: IByteBuffer, offset: Long, currentAdapter: DynamicSizeRange, count: Int) : RunLengthSegment(buffer, offset, currentAdapter, count) {

    /**
     * Width in bytes of every stored value, fixed for the life of this instance; a different width
     * needs a new instance from createInstance.
     */
    private val _intBytes: Int = currentAdapter.elementByteSize
    /**
     * Scratch space for 3-byte values, reused by get and add so neither allocates per call.
     */
    private val _bytes = ByteArray(3)

    override operator fun get(index: Int): Int {
        // index must lie in 0 until _count, so positions beyond the appended values are rejected.
        require(index in 0.._count-1)
        return when(_intBytes) {
            1 -> _buffer.getByte(_offset + index).toIntNoNegative()
            2 -> _buffer.getShort(_offset + index * 2).toIntNoNegative()
            3 ->{
                // 3-byte values are stored little-endian
                val bytes = _bytes
                _buffer.getByteArray(_offset + index * 3, bytes, 0, 3)
                return  ((bytes[2].toInt() and 0xFF) shl 16) or
                        ((bytes[1].toInt() and 0xFF) shl 8) or
                        (bytes[0].toInt() and 0xFF)
            }
            4 -> _buffer.getInt(_offset + index * 4)
            else -> throw Res.getRuntimeException(Res.CommonException_4)
        }
    }

    override fun add(value: Int): RunLengthSegment {
        // The new value goes right after the last one: with width 3 and 5 values stored, it lands
        // at _offset + 15.
        val valuePos = _offset + _count * _intBytes
        when(_intBytes) {
            1 -> {
                // Each width accepts only values that fit unsigned in its bytes, and every width
                // rejects negatives.
                require(value in 0..0xFF)
                _buffer.putByte(valuePos, value.toByte())
            }
            2 -> {
                require(value in 0..0xFFFF)
                _buffer.putShort(valuePos, value.toShort())
            }
            3 -> {
                require(value in 0..0xFFFFFF)
                val bytes = _bytes
                // Low byte first, so 0x123456 is written as 0x56, 0x34, 0x12, the order get
                // reassembles.
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                _buffer.putByteArray(valuePos, bytes, 0, 3)
            }
            4 -> {
                require(value >= 0)
                _buffer.putInt(valuePos, value)
            }
            else -> throw Res.getRuntimeException(Res.CommonException_4)
        }

        _count++
        return this
    }

    /**
     * Equals the position the next add would write to, which is where a following segment can
     * begin.
     */
    override val nextSegmentOffset: Long get() = _offset + _count * _intBytes

    override fun iterator(): IntIterator = ValueIterator()

    private inner class ValueIterator: IntIterator() {

        private var _i = 0
        override fun nextInt(): Int = get(_i++)

        // Checks against the live _count, so values added while iterating are still reached.
        override fun hasNext(): Boolean = _i in 0.._count-1
    }

    override fun createInstance(newSizeRange: DynamicSizeRange): RunLengthSegment {
        // Keeps the same buffer and start offset with count zero, so the region is read at the new
        // width and earlier values are not carried over.
        return RunLengthSimpleSegment(_buffer, _offset, newSizeRange, 0)
    }

    override fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int) {
        // end is inclusive: start 2 and end 4 give count 3.
        val count = end - start + 1
        // Sized for the widest width so one array serves every case; only count * _intBytes bytes
        // are filled.
        val bytes = ByteArray(count * 4)
        val position = _offset + start * _intBytes

        var  j = 0
        when(_intBytes) {
            1 -> {
                _buffer.getByteArray(position, bytes, 0, count)
                for(i in 0..count - 1) {
                    result[i + destPos] = bytes[i].toInt() and 0xFF
                }
            }
            2 -> {
                _buffer.getByteArray(position, bytes, 0, count * 2)
                for(i in 0..count -1) {
                    // Two consecutive bytes are combined low byte first; j advances by the width
                    // while i walks the output slots.
                    result[i + destPos] = (bytes[j + 0].toInt() and 0xFF or
                            ((bytes[j + 1].toInt() and 0xFF) shl 8)).toShort().toIntNoNegative()
                    j += 2
                }
            }
            3 ->{
                _buffer.getByteArray(position, bytes, 0, count * 3)
                for(i in 0..count - 1) {
                    result[i + destPos] = (bytes[j + 0].toInt() and 0xFF or
                            ((bytes[j + 1].toInt() and 0xFF) shl 8) or
                            ((bytes[j + 2].toInt() and 0xFF) shl 16))
                    j += 3
                }
            }
            4 -> {
                _buffer.getByteArray(position, bytes, 0, count * 4)
                for(i in 0..count - 1) {
                    result[i + destPos] = bytes[j + 0].toInt() and 0xFF or
                            ((bytes[j + 1].toInt() and 0xFF) shl 8) or
                            ((bytes[j + 2].toInt() and 0xFF) shl 16) or
                            ((bytes[j + 3].toInt() and 0xFF) shl 24)
                    j += 4
                }
            }
            else -> throw Res.getRuntimeException(Res.CommonException_4)
        }
    }
}
