/*
 * Gives a read-only view over a range of a MappedDatabase: every put, array write, copy and
 * compareAndSet throws ReadOnlyBufferException, and reads go through AbstractByteBufferB. Slicing
 * yields another read-only view over the same db, so a writable buffer can never be obtained from
 * it.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.ReadOnlyBufferException

internal class ImmutableMappedByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferB(db, offset, capacity), IByteBuffer {
    /**
     * Reports read-only so callers can check before writing instead of catching the exception.
     */
    override val isReadOnly: Boolean
        get() = true

    override fun putByte(position: Long, value: Byte): Unit =
        throw ReadOnlyBufferException()

    override fun putChar(position: Long, value: Char): Unit =
        throw ReadOnlyBufferException()

    override fun putShort(position: Long, value: Short): Unit =
        throw ReadOnlyBufferException()

    override fun putInt(position: Long, value: Int): Unit =
        throw ReadOnlyBufferException()

    override fun putLong(position: Long, value: Long): Unit =
        throw ReadOnlyBufferException()

    override fun putByteArray(position: Long, value: ByteArray): Unit =
        throw ReadOnlyBufferException()

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int): Unit =
        throw ReadOnlyBufferException()

    override fun putIntArray(position: Long, value: IntArray, offset: Int, length: Int): Unit =
        throw ReadOnlyBufferException()

    override fun putLongArray(position: Long, value: LongArray, offset: Int, length: Int): Unit =
        throw ReadOnlyBufferException()

    override fun copy(position: Long, value: IByteBuffer): Unit =
        throw ReadOnlyBufferException()

    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long): Unit =
        throw ReadOnlyBufferException()

    /**
     * Checks that [position, position + size) lies inside this view, then builds a new immutable
     * view starting at ix(position) in the same db; for example, slicing (16, 8) from a view of
     * capacity 64 gives an 8-byte view whose position 0 is this view's position 16.
     */
    override fun slice(position: Long, size: Long): IByteBuffer {
        checkIndex(position, size)
        return ImmutableMappedByteBufferB(db, ix(position), size)
    }

    override fun compareAndSet(position: Long, expect: Int, update: Int): Boolean =
        throw ReadOnlyBufferException()

    override fun compareAndSet(position: Long, expect: Long, update: Long): Boolean =
        throw ReadOnlyBufferException()
}
