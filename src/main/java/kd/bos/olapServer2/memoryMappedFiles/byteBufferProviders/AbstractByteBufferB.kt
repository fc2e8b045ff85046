/*
 * Adds typed single-value readers whose results are byte-reversed relative to the machine's native
 * order. Each one checks the range for the value's width, reads it through Unsafe at the absolute
 * address, then swaps its bytes. Bulk byte transfers are inherited unchanged.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

internal abstract class AbstractByteBufferB(db: MappedDatabase, offset: Long, capacity:Long)
        :AbstractByteBuffer(db,offset,capacity){
    fun getByte(position: Long): Byte {
        return this.unsafe.getByte(this.ix(this.checkIndex(position, 1L)))
    }

    fun getChar(position: Long): Char {
        return  Character.reverseBytes( this.unsafe.getChar(this.ix(this.checkIndex(position, 2L))))
    }

    fun getShort(position: Long): Short {
        return Bits.reverseBytes(this.unsafe.getShort(this.ix(this.checkIndex(position, 2L))))
    }

    fun getInt(position: Long): Int {
        return Integer.reverseBytes(this.unsafe.getInt(this.ix(this.checkIndex(position, 4L))))
    }

    fun getLong(position: Long): Long {
        return Bits.reverseBytes(this.unsafe.getLong(this.ix(this.checkIndex(position, 8L))))
    }

    fun getIntVolatile(position: Long): Int {
        // The volatile read happens first, and the bytes are swapped afterwards on the loaded
        // value.
        return Integer.reverseBytes( this.unsafe.getIntVolatile(null, this.ix(this.checkIndex(position, 4L))))
    }

    fun getLongVolatile(position: Long): Long {
        return Bits.reverseBytes( this.unsafe.getLongVolatile(null, this.ix(this.checkIndex(position, 8L))))
    }

    /**
     * Reads the ints in native order, then reverses each element in place, but only within offset
     * until offset + length. For example, 0x01020304 becomes 0x04030201.
     */
    fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        getIntArrayL(position, value, offset, length)
        for(i in offset..(offset+length-1)){
            value[i] = Integer.reverseBytes(value[i])
        }
    }
}
