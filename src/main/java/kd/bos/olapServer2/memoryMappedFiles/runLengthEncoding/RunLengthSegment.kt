/*
 * Provides the base for one segment of a run-length encoded int list, stored at an offset in a
 * shared byte buffer and tracking its own element count. Subclasses read values through get,
 * batchGet and iteration, and append through add, whose returned segment must replace the caller's
 * reference.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class RunLengthSegment : Iterable<Int>
{
    val offset
        get() = _offset

    abstract operator fun get(index: Int): Int

    abstract fun add(value: Int): RunLengthSegment

    open fun flush() {
    }


    abstract val nextSegmentOffset: Long

    val count: Int
        get() = _count

    /**
     * Copies all values out before zeroing the two bytes at _offset, then replays them through add
     * on the instance createInstance builds for the new range.
     */
    fun clone(newSizeRange: DynamicSizeRange): RunLengthSegment {
        val values = IntArray(_count)
        for ((i, value) in this.withIndex()) {
            values[i] = value
        }
        _buffer.putShort(_offset, 0)
        var newSegment = this.createInstance(newSizeRange)
        for (value in values) {
            newSegment = newSegment.add(value)
        }
        return newSegment
    }

    protected abstract fun createInstance(newSizeRange: DynamicSizeRange): RunLengthSegment

    protected val _buffer: IByteBuffer
    protected val _offset: Long
    protected val _currentAdapter: DynamicSizeRange
    protected var _count: Int
    constructor(_buffer: IByteBuffer, _offset: Long, _currentAdapter: DynamicSizeRange, _count: Int) {
        this._buffer = _buffer
        this._offset = _offset
        this._currentAdapter = _currentAdapter
        this._count = _count
    }

    abstract fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int = 0)

}
