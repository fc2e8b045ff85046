/*
 * Wraps a SafeHandle that gives the base address and capacity of one mapped region, and hands out
 * IByteBuffer views on that region. create bounds-checks against capacity and turns the relative
 * position into an absolute address. It then chooses one of four buffer classes by the read-only
 * flag and by whether byte swapping is needed.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

internal abstract class MappedDatabase(safeHandle: SafeHandle) {
    protected val safeHandle = safeHandle

    public val address: Long get() =
        safeHandle.address

    public val capacity: Long get() =
        safeHandle.capacity

    public val isClosed: Boolean get() =
        safeHandle.isClosed

    public fun create(position: Long, size: Long, isReadOnly: Boolean, byteOrder: ByteOrder): IByteBuffer {
        // For example, with capacity 4096, position 4000 and size 100 the end is 4100, so this
        // throws.
        if (position + size > this.capacity)
            throw IndexOutOfBoundsException()

        val offset = this.address + position
        // "B" buffers swap bytes because the requested order differs from the native one
        return if (isReadOnly)
            if ((byteOrder == ByteOrder.BIG_ENDIAN && !Bits.nativeByteOrder) || (byteOrder == ByteOrder.LITTLE_ENDIAN && Bits.nativeByteOrder))
                ImmutableMappedByteBufferB(this, offset, size)
            else
                ImmutableMappedByteBufferL(this, offset, size)
        else
            if ((byteOrder == ByteOrder.BIG_ENDIAN && !Bits.nativeByteOrder) || (byteOrder == ByteOrder.LITTLE_ENDIAN && Bits.nativeByteOrder))
                MutableMappedByteBufferB(this, offset, size)
            else
                MutableMappedByteBufferL(this, offset, size)
    }

    public override fun toString(): String =
        "capacity: " + this.capacity
}
