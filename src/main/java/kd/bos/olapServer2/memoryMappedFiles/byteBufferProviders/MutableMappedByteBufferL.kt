/*
 * A writable view over mapped memory that stores primitives and arrays straight into raw addresses
 * through Unsafe. Each write passes the position and byte width through checkIndex, turns the
 * result into an address with ix, and then stores the value there. slice produces a new writable
 * view on the same db, and compareAndSet gives atomic updates at the same kind of addresses.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

internal class MutableMappedByteBufferL( db:MappedDatabase,  offset:Long,  capacity:Long) : AbstractByteBufferL(db , offset , capacity),IByteBuffer{
    override val isReadOnly: Boolean get() {
        return false
    }

    override fun putByte(position:Long,  value: Byte) {
        unsafe.putByte(ix(checkIndex(position, 1)), value)
    }

    override fun putChar(position:Long, value: Char) {
        unsafe.putChar(ix(checkIndex(position,2)), value)
    }

    override fun putShort(position:Long, value: Short) {
        unsafe.putShort(ix(checkIndex(position,2)), value)
    }

    override fun putInt(position:Long, value: Int) {
        unsafe.putInt(ix(checkIndex(position,4)), value)
    }

    override fun putLong(position:Long, value: Long) {
        unsafe.putLong(ix(checkIndex(position,8)), value)
    }
    override fun putIntArray(position:Long, value:IntArray, offset:Int, length:Int){
        // This validates offset and length against the source array, separate from the check on
        // the target range in the buffer.
        checkBounds(offset,length,value.size)
        // The whole array range is checked once, in bytes: for example, length 3 gives 3 shl 2 =
        // 12 bytes. After that the loop writes each element without a further check.
        var realPosition =ix(checkIndex(position,length.toLong() shl 2))
        for(i in offset until offset+length){
            unsafe.putInt(realPosition,value[i])
            realPosition +=4
        }
    }

    override fun putLongArray(position:Long, value:LongArray, offset:Int, length:Int){
        checkBounds(offset,length,value.size)
        var realPosition =ix(checkIndex(position,length.toLong() shl 3))
        for(i in offset until offset+length){
            unsafe.putLong(realPosition,value[i])
            realPosition +=8
        }
    }


    override fun slice(position:Long, size:Long):IByteBuffer{
        checkIndex(position,size)
        // The child gets ix(position) as its offset, so it starts at the already translated
        // location and shares db with this view.
        return MutableMappedByteBufferL(db, ix(position),size)
    }
    override fun compareAndSet(position:Long, expect:Int, update:Int):Boolean{
        // With a null base object, Unsafe takes the offset as an absolute address, so the swap
        // applies atomically to the mapped memory itself.
        return unsafe.compareAndSwapInt(null, ix(checkIndex(position, 4)), expect, update)
    }
    override fun compareAndSet(position:Long, expect:Long, update:Long):Boolean{
        return unsafe.compareAndSwapLong(null, ix(checkIndex(position, 8)), expect, update)
    }
}
