/*
 * A single shared zero-capacity buffer. Every single-value get, put, volatile read and
 * compare-and-set throws IndexOutOfBoundsException through outOfBounds, whatever the position.
 * Bulk and range calls go through checkIndex, which lets through only position 0 with size 0. The
 * array forms then also check the offset and length against the array. When every check passes
 * nothing is read or written, and slice returns this same object.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.tools.Res

/**
 * 容量为0的缓冲区：任何非空的读写都越界
 */
object EmptyByteBuffer : IByteBuffer {
    override val capacity: Long
        get() = 0L

    /**
     * Only (0, 0) passes: getByteArray(0, ByteArray(0)) returns, while getByteArray(0,
     * ByteArray(1)) throws because the size is 1.
     */
    private fun checkIndex(position: Long, size: Long) {
        if (position != 0L || size != 0L) {
            throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, position, size, 0L, 0L)
        }
    }

    private fun checkBounds(offset: Int, length: Int, size: Int) {
        // The OR of the four values is negative exactly when one of them is. That catches a
        // negative offset or length, an int overflow of offset + length, and a range past the end
        // of the array. Because checkIndex runs first, only length 0 gets here, so in practice
        // this rejects an offset below 0 or above size.
        if (offset or length or (offset + length) or (size - (offset + length)) < 0)
            throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, offset, length, size, size)
    }

    /**
     * The Nothing return type lets each typed accessor use this call as its whole body.
     */
    private fun outOfBounds(position: Long, size: Long): Nothing {
        throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, position, size, 0L, 0L)
    }

    /**
     * The size passed is the width of the value in bytes, and it appears in the error.
     */
    override fun getByte(position: Long): Byte = outOfBounds(position, 1)

    override fun putByte(position: Long, value: Byte) = outOfBounds(position, 1)

    override fun getChar(position: Long): Char = outOfBounds(position, 2)

    override fun putChar(position: Long, value: Char) = outOfBounds(position, 2)

    override fun getShort(position: Long): Short = outOfBounds(position, 2)

    override fun putShort(position: Long, value: Short) = outOfBounds(position, 2)

    override fun getInt(position: Long): Int = outOfBounds(position, 4)

    override fun putInt(position: Long, value: Int) = outOfBounds(position, 4)

    override fun getLong(position: Long): Long = outOfBounds(position, 8)

    override fun putLong(position: Long, value: Long) = outOfBounds(position, 8)

    override fun getIntVolatile(position: Long): Int = outOfBounds(position, 4)

    override fun getLongVolatile(position: Long): Long = outOfBounds(position, 8)

    override fun compareAndSet(position: Long, expect: Int, update: Int): Boolean = outOfBounds(position, 4)

    override fun compareAndSet(position: Long, expect: Long, update: Long): Boolean = outOfBounds(position, 8)

    override fun getByteArray(position: Long, value: ByteArray) {
        getByteArray(position, value, 0, value.size)
    }

    override fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkIndex(position, length.toLong())
        checkBounds(offset, length, value.size)
    }

    override fun putByteArray(position: Long, value: ByteArray) {
        putByteArray(position, value, 0, value.size)
    }

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkIndex(position, length.toLong())
        checkBounds(offset, length, value.size)
    }

    override fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        // length counts ints, so the byte size is length × 4, and any nonzero length fails.
        checkIndex(position, length.toLong() * 4)
        checkBounds(offset, length, value.size)
    }

    override fun putIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        checkIndex(position, length.toLong() * 4)
        checkBounds(offset, length, value.size)
    }

    override fun putLongArray(position: Long, value: LongArray, offset: Int, length: Int) {
        // length counts longs, so the byte size is length × 8.
        checkIndex(position, length.toLong() * 8)
        checkBounds(offset, length, value.size)
    }

    override fun copy(position: Long, value: IByteBuffer) {
        // Copies the whole source by its capacity, so any non-empty source fails.
        copy(position, value, 0, value.capacity)
    }

    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        // Only the position and length are checked; the source offset is not.
        checkIndex(position, length)
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        checkIndex(position, size)
        // An empty slice of an empty buffer is this same object.
        return this
    }

    /**
     * There are no bytes to clear, so this does nothing.
     */
    override fun clearData() {
    }

    override fun clearData(position: Long, size: Long) {
        checkIndex(position, size)
    }

    override fun fill(position: Long, size: Long, value: Byte) {
        checkIndex(position, size)
    }

    override fun toString(): String = "EmptyByteBuffer"
}
