/*
 * Adds typed single-value readers that return memory contents in the machine's native byte order.
 * Each one checks the range for the value's width and reads through Unsafe at the absolute address
 * from ix. No byte swapping is done, unlike the reversing counterpart.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

internal abstract class AbstractByteBufferL(db: MappedDatabase, offset: Long, capacity: Long)
    : AbstractByteBuffer(db, offset, capacity) {
    fun getByte(position: Long): Byte {
        return this.unsafe.getByte(this.ix(this.checkIndex(position, 1L)))
    }

    fun getChar(position: Long): Char {
        return this.unsafe.getChar(this.ix(this.checkIndex(position, 2L)))
    }

    fun getShort(position: Long): Short {
        return this.unsafe.getShort(this.ix(this.checkIndex(position, 2L)))
    }

    fun getInt(position: Long): Int {
        return this.unsafe.getInt(this.ix(this.checkIndex(position, 4L)))
    }

    fun getLong(position: Long): Long {
        return this.unsafe.getLong(this.ix(this.checkIndex(position, 8L)))
    }

    fun getIntVolatile(position: Long): Int {
        // With a null base object, Unsafe treats the address as absolute, and the read has
        // volatile memory semantics.
        return this.unsafe.getIntVolatile(null, this.ix(this.checkIndex(position, 4L)))
    }

    fun getLongVolatile(position: Long): Long {
        return this.unsafe.getLongVolatile(null, this.ix(this.checkIndex(position, 8L)))
    }

    /**
     * getIntArrayL already yields native-order ints, so no per-element pass follows.
     */
    fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        getIntArrayL(position, value, offset, length)
    }
}
