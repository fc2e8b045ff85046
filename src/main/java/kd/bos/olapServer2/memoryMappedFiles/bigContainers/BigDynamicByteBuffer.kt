/*
 * Presents two or more byte buffers as one address space that can be larger than any single
 * buffer. Every buffer except the last holds exactly 4 GiB, so the high 32 bits of a position
 * choose the buffer and the low 32 bits give the offset inside it, and the total capacity is the
 * sum of the buffer sizes. Single-value reads, writes and atomic operations go straight to the one
 * buffer chosen by the starting position. Bulk array, copy, clear and fill operations first check
 * the whole range, then walk the buffers in order and split the work at each 4 GiB boundary.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

/**
 * The order of the buffers in the array fixes which positions map to which buffer: buffer k covers
 * positions k*2^32 up to the end of that buffer.
 */
class BigDynamicByteBuffer(private val _containers: Array<IByteBuffer>) : IByteBuffer {
    /**
     * Computed once in init; checkIndex measures every bulk range against it.
     */
    private val _capacity: Long

    init {
        // kotlin.require throws IllegalArgumentException when fewer than two buffers are given.
        kotlin.require(_containers.size > 1)
        var sum = 0L
        for (i in 0 until _containers.size - 1) {
            // Every buffer before the last must be exactly FileSize so that the 32-bit split in ci
            // and ix matches linear offsets. The last buffer may be any size; for example, three
            // buffers whose last holds 1 GiB give a capacity of 4+4+1 = 9 GiB.
            kotlin.require(_containers[i].capacity == BigDynamicByteBuffer.FileSize)
            sum += BigDynamicByteBuffer.FileSize
        }

        sum += _containers[_containers.size - 1].capacity
        this._capacity = sum
    }

    override val capacity: Long get() {
        return _capacity
    }


    // index of the container holding the position (high 32 bits)
    private inline fun ci(position: Long): Int {
        // ushr shifts in zeros, so position 0x1_0000_0010 gives container 1.
        return position.ushr(32).toInt()
    }

    // offset inside that container (low 32 bits)
    private inline fun ix(position: Long): Long {
        // For position 0x1_0000_0010 this gives offset 0x10 inside container 1.
        return position and  0xffffffffL;
    }

    /**
     * Accepts the range starting at i with nb bytes only if i is not negative and the range ends
     * within the capacity. Comparing nb with _capacity - i avoids overflow in i + nb. It returns i
     * unchanged.
     */
    private fun checkIndex(i: Long, nb: Long): Long {
        if (i >= 0 && nb <= _capacity - i)
            return i

        throw Res.getIndexOutOfBoundsException(
            Res.AbstractByteBufferException_2,
            i,
            nb,
            _capacity,
            capacity
        )
    }

    /**
     * No range check is made here. A position past the last container fails on the array access,
     * and the container checks the offset. A multi-byte value is never split; it is read or
     * written whole in the one container chosen by its start, and the other single-value methods
     * below work the same way.
     */
    override fun getByte(position: Long): Byte {
        return _containers[ci(position)].getByte(ix(position))
    }

    override fun putByte(position: Long, value: Byte) {
        _containers[ci(position)].putByte(ix(position), value)
    }

    override fun getChar(position: Long): Char {
        return _containers[ci(position)].getChar(ix(position))
    }

    override fun putChar(position: Long, value: Char) {
        _containers[ci(position)].putChar(ix(position), value)
    }

    override fun getShort(position: Long): Short {
        return _containers[ci(position)].getShort(ix(position))
    }

    override fun putShort(position: Long, value: Short) {
        _containers[ci(position)].putShort(ix(position), value)
    }

    override fun getInt(position: Long): Int {
        return _containers[ci(position)].getInt(ix(position))
    }

    override fun putInt(position: Long, value: Int) {
        _containers[ci(position)].putInt(ix(position), value)
    }

    override fun getLong(position: Long): Long {
        return _containers[ci(position)].getLong(ix(position))
    }

    override fun putLong(position: Long, value: Long) {
        _containers[ci(position)].putLong(ix(position), value)
    }

    override fun putIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        var offset = offset;
        // The byte count is computed as a Long, because length * 4 can exceed the Int range.
        val size = length.toLong() shl 2
        checkIndex(position, size)
        var ci = ci(position)
        var rem = size
        var pos = ix(position)
        // For example, at position 2^32 - 8 with length 5 the range is 20 bytes. Container 0 has 8
        // bytes left, so it takes 2 ints, offset advances by 2 and rem drops to 12. Container 1
        // then takes the last 3 ints starting at its offset 0.
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            // The range runs past this container, so its tail is filled and the next container is
            // written from offset 0.
            if (usingSize < rem) {
                val newLength = (usingSize shr 2).toInt()
                container.putIntArray(pos, value, offset, newLength)
                offset += newLength;
                pos = 0
                rem -= usingSize;
            } else {
                val newLength = (rem shr 2).toInt()
                container.putIntArray(pos, value, offset, newLength)
                offset += newLength;
                break
            }
        }
    }

    /**
     * Same boundary walk as putIntArray, using 8-byte elements; shl 3 turns the element count into
     * bytes.
     */
    override fun putLongArray(position: Long, value: LongArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        var offset = offset;
        val size = length.toLong() shl 3
        checkIndex(position, size)
        var ci = ci(position)
        var rem = size
        var pos = ix(position)
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                val newLength = (usingSize shr 3).toInt()
                container.putLongArray(pos, value, offset, newLength)
                offset += newLength;
                pos = 0
                rem -= usingSize;
            } else {
                val newLength = (rem shr 3).toInt()
                container.putLongArray(pos, value, offset, newLength)
                offset += newLength;
                break
            }
        }
    }

    override fun getByteArray(position: Long, value: ByteArray) {
        // Reads into the whole array, starting at element 0.
        getByteArray(position, value, 0, value.size)
    }

    override fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        var offset = offset

        checkBounds(offset, length, value.size)

        val size = length.toLong()
        checkIndex(position, size)
        var ci = ci(position)
        var rem = size
        var pos = ix(position)
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                // usingSize is below rem, and rem never exceeds the Int length, so toInt keeps the
                // value.
                container.getByteArray(pos, value, offset, usingSize.toInt())
                offset += usingSize.toInt();
                pos = 0
                rem -= usingSize;
            } else {
                container.getByteArray(pos, value, offset, rem.toInt())
                offset += rem.toInt();
                break
            }
        }
    }

    /**
     * Same walk as putIntArray, but the conversion between bytes and elements uses * 4 and / 4
     * instead of shifts.
     */
    override fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        var offset = offset;
        val size = length.toLong() * 4
        checkIndex(position, size)
        var ci = ci(position)
        var rem = size
        var pos = ix(position)
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                container.getIntArray(pos, value, offset, usingSize.toInt() / 4)
                offset += usingSize.toInt() / 4;
                pos = 0
                rem -= usingSize;
            } else {
                container.getIntArray(pos, value, offset, rem.toInt() / 4)
                offset += rem.toInt() / 4;
                break
            }
        }
    }

    override fun putByteArray(position: Long, value: ByteArray) {
        // Writes the whole array, starting at element 0.
        putByteArray(position, value, 0, value.size)
    }

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        var offset = offset

        checkBounds(offset, length, value.size)

        val size = length.toLong()
        checkIndex(position, size)
        var ci = ci(position)
        var rem = size
        var pos = ix(position)
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                // The byte count here is below the Int length, so toInt keeps the value, as in
                // getByteArray.
                container.putByteArray(pos, value, offset, usingSize.toInt())
                offset += usingSize.toInt();
                pos = 0
                rem -= usingSize;
            } else {
                container.putByteArray(pos, value, offset, rem.toInt())
                offset += rem.toInt();
                break
            }
        }
    }

    override fun copy(position: Long, value: IByteBuffer) {
        // Copies the whole of value, starting at its offset 0.
        copy(position, value, 0, value.capacity)
    }

    /**
     * offset is a position in the source value and advances by the bytes each container took. All
     * counts are Long, so one call can move more than 2 GiB.
     */
    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        var offset = offset

        checkBounds(offset, length, value.capacity)

        checkIndex(position, length)
        var ci = ci(position)
        var rem = length
        var pos = ix(position)
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                container.copy(pos, value, offset, usingSize)
                offset += usingSize;
                pos = 0
                rem -= usingSize;
            } else {
                container.copy(pos, value, offset, rem)
                offset += rem;
                break
            }
        }
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        throw NotSupportedException() // slice is not available for dynamic buffers
    }

    /**
     * Clears every container in array order, with no range check.
     */
    override fun clearData() {
        for (container in _containers) {
            container.clearData()
        }
    }

    override fun clearData(position: Long, size: Long) {
        // Same boundary walk as the bulk methods, with no source to advance.
        checkIndex(position, size)
        var ci = ci(position)
        var rem = size
        var pos = ix(position)
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                container.clearData(pos, usingSize)
                pos = 0
                rem -= usingSize;
            } else {
                container.clearData(pos, rem)
                break
            }
        }
    }

    /**
     * Writes value into every byte of the range, splitting the range at container boundaries.
     */
    override fun fill(position: Long, size: Long, value: Byte) {
        checkIndex(position, size)
        var ci = ci(position)
        var rem = size
        var pos = ix(position)
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                container.fill(pos, usingSize, value)
                pos = 0
                rem -= usingSize;
            } else {
                container.fill(pos, rem, value)
                break
            }
        }
    }

    /**
     * Runs action once for each piece of the range, passing the container, the start inside it and
     * the piece length. A range that crosses one boundary gives two calls. The R result of action
     * is discarded.
     */
    private inline fun <R> inlineEachAll(position: Long, size: Long, action: (buffer: IByteBuffer, offset:Long, length:Long) -> R) {
        checkIndex(position, size)
        var ci = ci(position)
        var pos = ix(position)
        var rem = size
        while (rem > 0) {
            val container = _containers[ci++]
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                action(container, pos, usingSize)
                pos = 0
                rem -= usingSize;
            } else {
                action(container, pos, rem)
                break
            }
        }
    }

    /**
     * Atomicity comes from the single container at that offset, so the value must lie wholly
     * inside one container.
     */
    override fun getLongVolatile(position: Long): Long {
        return _containers[ci(position)].getLongVolatile(ix(position))
    }

    override fun getIntVolatile(position: Long): Int {
        return _containers[ci(position)].getIntVolatile(ix(position))
    }

    /**
     * The int compare-and-set is decided by the chosen container alone; this class adds no
     * locking.
     */
    override fun compareAndSet(position: Long, expect: Int, update: Int): Boolean {
        return _containers[ci(position)].compareAndSet(ix(position), expect, update)
    }

    override fun compareAndSet(position: Long, expect: Long, update: Long): Boolean {
        return _containers[ci(position)].compareAndSet(ix(position), expect, update)
    }

    companion object {
        /**
         * 4 GiB is 2^32 bytes, which matches the 32-bit split used by ci and ix.
         */
        private const val FileSize = 1024L * 1024L * 1024L * 4L
        private fun checkBounds(off: Long, len: Long, size: Long) {
            // The OR of the four values is negative exactly when any one of them is negative. This
            // catches a negative offset or length, an overflowing off + len, and a range that ends
            // past size. For example, off 2, len 3 and size 4 give size - (off + len) = -1, so it
            // throws.
            if (off or len or (off + len) or (size - (off + len)) < 0)
                throw Res.getIndexOutOfBoundsException(
                    Res.AbstractByteBufferException_2, off, len, size, size
                )
        }

        /**
         * Int version used for the Java array arguments; here an off + len past Int.MAX_VALUE
         * wraps to a negative value and is caught.
         */
        private fun checkBounds(off: Int, len: Int, size: Int) {
            if (off or len or (off + len) or (size - (off + len)) < 0)
                throw Res.getIndexOutOfBoundsException(
                    Res.AbstractByteBufferException_2, off, len, size, size
                )
        }
    }

}
