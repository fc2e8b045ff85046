/*
 * A half-open index range [start, end) of elements of one byte size, stored contiguously from byte
 * offset position, which converts an element index into its byte offset.
 */
package kd.bos.olapServer2.dataEntities

open class DynamicSizeRange constructor(val start: Long, length: Long, val elementByteSize: Int, val position: Long)
{
    val end: Long

    val length: Long
        get() = this.end - this.start

    init
    {
        require(start >= 0)
        require(length > 0)
        require(elementByteSize > 0)
        require(position >= 0)
        // an unbounded length, or one that overflows, makes the range open-ended
        this.end = if (length == java.lang.Long.MAX_VALUE || start + length < 0) java.lang.Long.MAX_VALUE else start + length
    }

    fun include(index: Long): Boolean
    {
        // The end is exclusive, so index == end belongs to the next range.
        return if (index < this.end) start <= index else false
    }

    fun getElementPosition(index: Long): Long
    {
        // For example, with start 10, elementByteSize 2 and position 100, index 13 maps to 100 + 3
        // * 2 = 106.
        return this.position + (index - this.start) * this.elementByteSize
    }
}
