/*
 * Appends non-negative Ints to a buffer, storing each in the narrowest width from 1 to 4 bytes
 * that fits, and the width can only widen. The list is split into ranges kept by the base class.
 * When a value is too large for the last range, a new, wider range begins at the current count,
 * and its start index is recorded in the metadata. Element positions come from the last range, and
 * the buffer grows when fewer than 4 bytes remain after the position. flush records only the
 * count.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer2.tools.Res

open class MutableListDynamicInt(metadata: IDynamicIntMetadata, res: IDynamicByteBufferResource) : ImmutableListDynamicInt(metadata, res), IMutableListInt, Flushable {
    private var _lastRange: DynamicSizeRange;

    private var _maxValue: Int = 0;

    init {
        // An empty list gets a maximum of -1, so the first add always goes through resizeBytes to
        // choose its width.
        if (_count == 0L) {
            _maxValue = -1;
            _lastRange = DynamicSizeRange(0, 1, 99, 0);
        } else {
            _lastRange = ranges[ranges.count - 1];
            _maxValue = when (_lastRange.elementByteSize) {
                1 -> 0x100;
                2 -> 0x10000;
                3 -> 0x1000000;
                4 -> 0x7fffffff;
                else -> throw Res.getRuntimeException(Res.CommonException_4);
            }
        }
    }

   override fun add(value: Int): Long {
        require(value >= 0);
        // _maxValue is one past the largest value of the current width. With a 1-byte last range,
        // 300 is at least 0x100 and opens a 2-byte range. A later 5 stays below 0x10000, so it is
        // still stored in 2 bytes.
        if(value >= _maxValue) {
            resizeBytes(value);
        }
        val index = _count;
        val bytes = _bytes;
        val pos = _lastRange.getElementPosition(index);
        var buffer = _buffer;
        if(pos + 4 > buffer.capacity){
            resize();
            buffer = _buffer;
        }
        when (_lastRange.elementByteSize) {
            1 -> {
                buffer.putByte(pos, value.toByte());
            }
            2 -> {
                buffer.putShort(pos, value.toShort());
            }
            // The three bytes are written low byte first, so 0x123456 goes out as 56 34 12.
            3 -> {
                bytes[0] = value.toByte();
                bytes[1] = (value shr 8).toByte();
                bytes[2] = (value shr 16).toByte();
                buffer.putByteArray(pos, bytes, 0, 3);
            }
            4 -> {
                buffer.putInt(pos, value);
            }
            else -> {
                throw Res.getRuntimeException(Res.CommonException_4);
            }
       }

        _count++;
        return index;
    }

    private fun resize() {
        val capacity = _buffer.capacity;
        // Asks for at least 256 KiB beyond the current capacity and leaves the final size to
        // RunLengthMutableListInt.getNextCapacity.
        val oneSegmentMaxBytes = 262144L
        val minCapacity = capacity + oneSegmentMaxBytes;
        if(capacity < minCapacity){
            val newSize = RunLengthMutableListInt.getNextCapacity(minCapacity);
            _buffer = res.resize(newSize);
        }
    }

    private fun resizeBytes(value: Int) {
        val elementSize = if (value in 0..255) {
            1;
        } else if (value in 256..65535) {
            2;
        } else if (value in 65536..0xffffff) {
            3;
        } else if (value in 0x1000000..0x7fffffff) {
            4;
        } else {
            throw Res.getRuntimeException(Res.CommonException_5, value);
        };
        // Only a change of width adds a range, so a value that needs the same width as the last
        // range leaves the ranges alone.
        if (elementSize == _lastRange.elementByteSize) return;

        ranges.add(_count, elementSize);
        _lastRange = ranges[ranges.count - 1];
        when (_lastRange.elementByteSize) {
            1 -> {
                _maxValue = 0x100;
            }
            2 -> {
                _maxValue = 0x10000;
                metadata.twoByteStart = _count;
            }
            3 -> {
                _maxValue = 0x1000000;
                metadata.threeByteStart = _count;
            }
            4 -> {
                _maxValue = 0x7fffffff;
                metadata.fourByteStart = _count;
            }
            else -> {
                throw Res.getRuntimeException(Res.CommonException_4);
            }
        }
    }

    override fun flush() {
        metadata.count = _count;
    }
}
