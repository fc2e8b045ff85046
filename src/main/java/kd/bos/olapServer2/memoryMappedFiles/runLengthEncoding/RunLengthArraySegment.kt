/*
 * Stores one segment of ints as runs of equal values inside a shared byte buffer, and serves point
 * reads, range reads and iteration over them. Run entries sit back to back from the offset, each a
 * 2-byte start index followed by a value of elementByteSize bytes; the first entry's index slot
 * holds the run count instead, and only flush writes it. Lookups map an element index to its run
 * with a binary-then-linear search and cache the last result for nearby calls. Appending either
 * extends the last run or adds an entry; once the run limit is passed, the data is rewritten in
 * place as a RunLengthSimpleSegment.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

internal class RunLengthArraySegment(buffer: IByteBuffer, offset: Long, currentAdapter: DynamicSizeRange, count: Int) :
    RunLengthSegment(buffer, offset, currentAdapter, count) {

    override fun get(index: Int): Int {
        return readValue(getArrayIndex(index))
    }

    /**
     * Run count, read from the header short at the offset; add keeps it in memory and only flush
     * writes it back.
     */
    private var _arrayCount: Int = _buffer.getShort(_offset).toIntNoNegative()

    private val _intBytes: Int = _currentAdapter.elementByteSize

    /**
     * Largest run count kept in array form, so the entries' bytes stay within SegmentElementCount
     * elements at _intBytes each; with _intBytes 2 this is 65536*2/4-1 = 32767, with 1 it is
     * 65536/3-1 = 21844.
     */
    private val _maxArrayCount: Int = RunLengthImmutableListInt.SegmentElementCount * _intBytes / (2 + _intBytes) - 1

    /**
     * Lookup cache set by binarySearch holds three things: the searched index, the start of the
     * following run (or the same index on an exact hit), and the entry found or the insertion
     * point. A min of -1 means nothing is cached.
     */
    private var _cachedRangeMin = -1

    private var _cachedRangeMax = -1

    private var _cachedRangeInnerIndex = -1

    /**
     * Returns the entry whose run covers index, reusing the cache when index falls inside or
     * beyond the last searched range and narrowing the search otherwise. Example with run starts
     * 0, 10, 20: a search for 12 caches min 12, max 20, inner 2, so a later 15 yields 1 without a
     * search and 20 yields 2.
     */
    private fun getArrayIndex(index: Int): Int {
        require(index in 0 until _count)

        val realIndex: Int = if (_cachedRangeMin < 0) {
            binarySearch(0, _arrayCount - 1, index)
        } else if (index >= _cachedRangeMin) {
            if (index < _cachedRangeMax) {
                -(_cachedRangeInnerIndex + 1)
            } else if (index == _cachedRangeMax) {
                _cachedRangeInnerIndex
            } else {
                binarySearch(_cachedRangeInnerIndex + 1, _arrayCount - 1, index)
            }
        } else {
            binarySearch(0, _cachedRangeInnerIndex - 1, index)
        }

        // A negative result encodes insertion point x as -(x+1); the covering run is x-1, hence
        // -r-2.
        return if (realIndex < 0) -realIndex - 2 else realIndex
    }

    /**
     * Number of entries that span 64 bytes; once the search range is this small the search
     * switches to a linear scan, e.g. 16 entries when _intBytes is 2.
     */
    private val _L1Count = 64 / (2 + _intBytes)

    /**
     * Searches run start indexes in lo..hi and returns the entry starting exactly at target, or
     * -(x+1) with x the first entry starting after it. Either way it records the cache fields so
     * getArrayIndex can answer neighbouring indexes.
     */
    private fun binarySearch(lo: Int, hi: Int, target: Int): Int {
        var low = lo
        var high = hi

        _cachedRangeMin = target

        while (low + _L1Count <= high) {
            val middle = (low + high) ushr 1 // safe from overflows
            val middleValue = readIndex(middle)

            if (middleValue < target)
                low = middle + 1
            else if (middleValue <= target) {
                // An exact hit caches an empty range, so only target itself reuses the entry
                // directly and other indexes narrow the next search.
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = middle
                return middle
            } else
                high = middle - 1
        }

        // the remaining short range is scanned linearly
        var x = low
        while (x <= high) {
            val middleValue = readIndex(x)
            if (middleValue < target) {
                x++
                continue
            }
            _cachedRangeMax = middleValue
            if (middleValue == target) {
                _cachedRangeInnerIndex = x
                return x
            }
            break
        }

        // every scanned start index was smaller than target
        if (x > high) {
            // When the scan ran past hi, the next run start is read from entry x, or Int.MAX_VALUE
            // when x is past the last entry so every later index maps to the last run.
            _cachedRangeMax = if (x < _arrayCount) readIndex(x) else Int.MAX_VALUE
        }
        _cachedRangeInnerIndex = x //让缓存能起作用

        // key not found.
        return -(x + 1)
    }

    /**
     * Start index of an entry; entry 0 always starts at element 0 because its slot holds the run
     * count.
     */
    private fun readIndex(arrayIndex: Int): Int {
        // the first run always starts at index 0
        return if (arrayIndex == 0) 0
        else _buffer.getShort(_offset + arrayIndex * (2 + _intBytes)).toIntNoNegative()
    }

    /**
     * Scratch bytes reused for every 3-byte read and write of this instance.
     */
    private val _bytes = ByteArray(3)

    /**
     * Reads an entry's value, stored 2 bytes after the entry start; 3-byte values are
     * little-endian, e.g. bytes 0x01, 0x02, 0x03 give 0x030201.
     */
    private fun readValue(arrayIndex: Int): Int {
        return when (_intBytes) {
            1 -> _buffer.getByte(_offset + arrayIndex * 3 + 2).toIntNoNegative()
            2 -> _buffer.getShort(_offset + arrayIndex * 4 + 2).toIntNoNegative()
            3 -> {
                val bytes = _bytes
                _buffer.getByteArray(_offset + arrayIndex * 5 + 2, bytes, 0, 3)
                bytes[0].toInt() and 0xFF or ((bytes[1].toInt() and 0xFF) shl 8) or ((bytes[2].toInt() and 0xFF) shl 16)
            }
            4 -> _buffer.getInt(_offset + arrayIndex * 6 + 2)
            else -> throw Res.getRuntimeException(Res.CommonException_4)
        }
    }

    /**
     * Appends one value. A repeat only grows _count, while a new value writes an entry at the end
     * with the current _count as its start index. Returns this, or the replacing simple segment
     * once the run limit is passed, so callers must keep the returned segment.
     */
    override fun add(value: Int): RunLengthSegment {
        if (value != lastValue) {
            //不重复的值，新增一个数组项
            if (_arrayCount > _maxArrayCount) {
                val newSegment = switchToSimple()
                return newSegment.add(value)
            }

            val position = _offset + _arrayCount * (2 + _intBytes)
            // The first entry's index slot is the run-count header, so no start index is written
            // for it.
            if (_count > 0) {
                _buffer.putShort(position, (_count.toShort()));
            }

            val valuePos = position + 2
            // Each width rejects values that do not fit, including negatives, with
            // IllegalArgumentException.
            when (_intBytes) {
                1 -> {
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
                    bytes[0] = value.toByte()
                    bytes[1] = (value shr 8).toByte()
                    bytes[2] = (value shr 16).toByte()
                    _buffer.putByteArray(valuePos, bytes, 0, 3);
                }
                4 -> {
                    require(value >= 0)
                    _buffer.putInt(valuePos, value)
                }
                else -> throw Res.getRuntimeException(Res.CommonException_4)
            }

            _arrayCount++
            _lastValue = value;

            // Clears the lookup cache, since a cached insertion point or Int.MAX_VALUE bound no
            // longer matches the grown entry list.
            _cachedRangeMin = -1; //预留新的，一般情况下不允许再获取老的索引的值。
        }

        _count++ //最后一个作为默认可写入的值
        return this
    }

    /**
     * -1 means not yet read. Stored values are non-negative, so an empty segment's -1 never equals
     * the first added value.
     */
    private var _lastValue = -1

    private val lastValue: Int
        get() {
            if (_lastValue < 0 && _arrayCount > 0) {
                _lastValue = readValue(_arrayCount - 1)
            }

            return _lastValue
        }

    /**
     * Persists the run count into the header; add only updates it in memory.
     */
    override fun flush() {
        _buffer.putShort(_offset, _arrayCount.toShort())
    }

    /**
     * Byte position just past the last entry.
     */
    override val nextSegmentOffset: Long get() {
        return _offset + _arrayCount * (2 + _intBytes)
    }

    /**
     * Copies every value out before building the simple segment at the same offset, because the
     * new segment's writes overwrite the entries being read.
     */
    private fun switchToSimple(): RunLengthSegment {
        val values = getValuesCache(_count)
        this.forEachIndexed { index, element -> values[index] = element }

        var newSegment: RunLengthSegment = RunLengthSimpleSegment(_buffer, _offset, _currentAdapter, 0)
        for (i in 0 until _count) {
            newSegment = newSegment.add(values[i])
        }

        releaseValuesCache(values)
        return newSegment
    }

    companion object {
        /**
         * One shared scratch array: getAndSet(null) takes it exclusively and compareAndSet returns
         * it only when the slot is empty, so concurrent callers get fresh arrays instead. It may
         * be longer than requested; only the first size slots are used.
         */
        private val _valuesArrayCache = AtomicReference<IntArray?>()

        private fun getValuesCache(size: Int): IntArray {
            val valuesArray = _valuesArrayCache.getAndSet(null)
            return if (valuesArray == null || valuesArray.size < size) IntArray(size) else valuesArray
        }

        private fun releaseValuesCache(valuesArray: IntArray) {
            _valuesArrayCache.compareAndSet(null, valuesArray)
        }
    }

    override fun iterator(): IntIterator {
        return ValueIterator();
    }

    /**
     * Walks runs in order and loads the next value when the element index reaches the next run's
     * start; _rangeMax starts at -1 so the first call loads run 0.
     */
    private inner class ValueIterator : IntIterator() {
        // A set of state values.

        // Index of element to be returned by subsequent call to next.
        private var _i = 0
        private var _arrayI = 0
        private var _rangeMax = -1
        private var _currentValue = -1

        override fun nextInt(): Int {
            if (_i !in 0 until _count)
                throw IndexOutOfBoundsException()

            if (_i >= _rangeMax) {
                nextRange()
            }

            _i++
            return _currentValue;
        }

        /**
         * The last run ends at _count.
         */
        private fun nextRange() {
            _currentValue = readValue(_arrayI)
            _arrayI++
            _rangeMax = if (_arrayI < _arrayCount) readIndex(_arrayI) else _count
        }

        override fun hasNext() = _i in 0 until _count
    }

    /**
     * Starts an empty array segment at the same offset with a new size range.
     */
    override fun createInstance(newSizeRange: DynamicSizeRange): RunLengthSegment {
        return RunLengthArraySegment(_buffer, _offset, newSizeRange, 0)
    }

    /**
     * Fills result from destPos with elements start..end inclusive, one run at a time. Example
     * with runs at 0 (value 5) and 10 (value 7): batchGet(8, 12, r, 0) writes 5, 5 to r[0..1],
     * then 7, 7, 7 to r[2..4].
     */
    override fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int) {
        var startArrayIndex = getArrayIndex(start)
        var rangMax = 0
        var currentValue = 0
        var index = start
        while (index <= end) {
            currentValue = readValue(startArrayIndex);
            startArrayIndex++
            rangMax = if (startArrayIndex < _arrayCount) {
                val nextArrayIndex = readIndex(startArrayIndex)
                if (nextArrayIndex <= end) nextArrayIndex else end + 1
            } else {
                end + 1
            }

            var i = destPos + (index - start)
            val den = destPos + (rangMax - start)
            while (i < den)
                result[i++] = currentValue;

            index = rangMax //not: index =+ ...
        }
    }
}
