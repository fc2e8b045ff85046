/*
 * Provides bounds-checked access to a raw memory region that starts at an absolute address, spans
 * capacity bytes and belongs to a MappedDatabase, using sun.misc.Unsafe for every read and write.
 * Positions passed in are relative to the region. Each accessor first validates them with
 * checkIndex, and ix then turns them into absolute addresses. Bulk transfers between the region
 * and Java arrays use Unsafe.copyMemory in chunks of at most 1 MiB, while very small transfers go
 * element by element. Subclasses supply isReadOnly, which gates copy and fill, and add the typed
 * single-value readers.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.ReadOnlyBufferException

import kd.bos.olapServer2.tools.Res

import kotlin.jvm.JvmStatic

import sun.misc.Unsafe

internal abstract class AbstractByteBuffer(protected val db: MappedDatabase, private val address: Long, val capacity: Long) {

    /**
     * Construction fails when the owning database is already closed, or when address or capacity
     * is negative.
     */
    init {
        if (db.isClosed) {
            throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_3)
        }
        if (address < 0 || capacity < 0)
            throw IndexOutOfBoundsException()
    }

    protected val unsafe: Unsafe = Bits.unsafe

    /**
     * Returns i unchanged so callers can nest it inside ix. Writing the test as nb > capacity - i
     * avoids overflowing i + nb. For example, with capacity 100, i 96 and nb 8, the test is 8 > 4,
     * so it throws. It also throws for an in-range index once the database is closed.
     */
    protected fun checkIndex(i: Long, nb: Long): Long {
        if (i < 0 || nb > capacity - i || db.isClosed) {
            throwIndexOutException(i, nb)
        }
        return i
    }

    private fun throwIndexOutException(i: Long, nb: Long) {
        // A closed database is reported ahead of a range error.
        if (db.isClosed) {
            throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_3)
        } else {
            throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, i, nb, capacity, capacity)
        }
    }

    /**
     * Does no checking of its own, so callers must pass a position already validated by
     * checkIndex.
     */
    protected fun ix(i: Long): Long {
        return address + i
    }

    companion object {
        // The combined value is negative if any argument is negative or the range runs past size
        @JvmStatic
        protected fun checkBounds(off: Long, len: Long, size: Long) {
            if (off or len or (off + len) or (size - (off + len)) < 0)
                throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, off, len, size, size)
        }

        /**
         * Int overload of the same bit trick, used for offsets into Java arrays.
         */
        @JvmStatic
        protected fun checkBounds(off: Int, len: Int, size: Int) {
            if (off or len or (off + len) or (size - (off + len)) < 0)
                throw Res.getIndexOutOfBoundsException(Res.AbstractByteBufferException_2, off, len, size, size)
        }
    }

    fun getByteArray(position: Long, value: ByteArray) {
        this.getByteArray(position, value, 0, value.size)
    }

    /**
     * Reads length ints in native byte order, so the region range covers length * 4 bytes. An
     * empty request returns after the region check and before the array bounds are checked.
     */
    protected fun getIntArrayL(position: Long, value: IntArray, offset: Int, length: Int) {
        checkIndex(position, length.toLong() * 4)
        if (length == 0) return
        checkBounds(offset, length, value.size)
        // The threshold compares bytes, not ints. With length 1 (4 bytes) the per-int loop runs;
        // with length 2 (8 bytes) the chunked copy runs.
        if (length * 4 > 6) {
            var copySize = 0L
            var srcStart = position
            // The destination is an offset inside the array object, so the element offset is
            // scaled by 4 bytes per int.
            var dstStart = Bits.BYTE_ARRAY_OFFSET + offset.toLong() * 4
            var copyLength = length.toLong() * 4
            // copy in chunks of at most 1 MiB
            while (copyLength > 0) {
                copySize = if (copyLength > 1048576L) 1048576L else copyLength
                // A null source object makes Unsafe treat the address from ix as absolute memory.
                this.unsafe.copyMemory(null, ix(srcStart), value, dstStart, copySize)
                srcStart += copySize
                dstStart += copySize
                copyLength -= copySize
            }
        } else {
            // Computes the same absolute address as ix(position).
            var realPosition = address + position
            for (i in offset until offset+length) {
                value[i] = this.unsafe.getInt(realPosition)
                realPosition += 4
            }
        }
    }

    fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkIndex(position, length.toLong())
        if (length == 0) return
        checkBounds(offset, length, value.size)
        // Here length is already a byte count, so runs of 7 or more bytes use chunked copies. For
        // example, 3 MiB is copied as three 1 MiB chunks.
        if (length > 6) {
            var copySize = 0L
            var srcStart = position
            var dstStart = Bits.BYTE_ARRAY_OFFSET.toLong() + offset
            var copyLength = length.toLong()
            while (copyLength > 0) {
                copySize = if (copyLength > 1048576L) 1048576L else copyLength
                this.unsafe.copyMemory(null, ix(srcStart), value, dstStart, copySize)
                srcStart += copySize
                dstStart += copySize
                copyLength -= copySize
            }
        } else {
            var realPosition = address + position
            for (i in offset..(offset + length - 1)) {
                value[i] = this.unsafe.getByte(realPosition++)
            }
        }
    }

    open fun putByteArray(position: Long, value: ByteArray) {
        this.putByteArray(position, value, 0, value.size)
    }

    /**
     * Mirrors getByteArray with source and destination swapped: the array is the source and the
     * region at ix(dstStart) is the destination.
     */
    open fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkIndex(position, length.toLong())
        if (length == 0) return
        checkBounds(offset, length, value.size)
        if (length > 6) {
            var copySize = 0L
            var srcStart = Bits.BYTE_ARRAY_OFFSET.toLong() + offset
            var dstStart = position
            var copyLength = length.toLong()
            while (copyLength > 0) {
                copySize = if (copyLength > 1048576L) 1048576L else copyLength
                this.unsafe.copyMemory(value, srcStart, null, ix(dstStart), copySize)
                srcStart += copySize
                dstStart += copySize
                copyLength -= copySize
            }
        } else {
            var realPosition = ix(position)
            for (i in offset..(offset + length - 1)) {
                this.unsafe.putByte(realPosition++, value[i])
            }
        }
    }

    open fun copy(position: Long, value: IByteBuffer) {
        // Copies the source's whole capacity into this region starting at position.
        this.copy(position, value, 0, value.capacity)
    }

    open fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        // The memory copy needs the source's absolute addresses through ix, so a source that is
        // not an AbstractByteBuffer is rejected. It is rejected with ReadOnlyBufferException, the
        // same exception raised for a read-only target.
        val that = value as? AbstractByteBuffer
        if(that == null || isReadOnly)
            throw ReadOnlyBufferException()
        checkIndex(position, length)
        if (length == 0L) return
        // The target range is checked against this capacity, and the source range against the
        // source's capacity.
        checkBounds(offset, length, value.capacity)
        unsafe.copyMemory(that.ix(offset), ix(position), length)
    }

    fun clearData() {
        this.fill(0, this.capacity, 0)
    }

    fun clearData(position: Long, size: Long) {
        this.fill(position, size, 0)
    }

    fun fill(position: Long, size: Long, value: Byte) {
        // Writes are refused before any bounds check when the buffer is read-only.
        if (isReadOnly) throw ReadOnlyBufferException()
        checkIndex(position, size)
        this.unsafe.setMemory(ix(position), size, value)
    }

    abstract val isReadOnly:Boolean

    override fun toString(): String {
        return "address: $address, capacity: $capacity"
    }
}
