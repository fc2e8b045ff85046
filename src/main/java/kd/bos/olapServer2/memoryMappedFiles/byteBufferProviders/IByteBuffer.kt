/*
 * Defines byte-offset access to a mapped or in-memory region, with typed reads and writes,
 * volatile reads, compare-and-set, bulk array transfers, buffer-to-buffer copies, shared-content
 * slices, zeroing and fill. Implementations decide whether writes are allowed: the read-only
 * mapped buffer throws on every put, copy and compareAndSet. Callers such as the segment lists
 * keep an IByteBuffer per segment and address it with positions computed from row and column
 * sizes. Because slices share content, a write through a slice is visible through the buffer it
 * was cut from.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * 按字节偏移读写的缓冲区（内存映射文件或内存块上的一段区域）
 * 所有位置参数均为相对本缓冲区起始处的字节偏移
 */
interface IByteBuffer {
    // 缓冲区的字节容量
    val capacity: Long

    fun getByte(position: Long): Byte

    fun putByte(position: Long, value: Byte)

    fun getChar(position: Long): Char

    fun putChar(position: Long, value: Char)

    fun getShort(position: Long): Short

    fun putShort(position: Long, value: Short)

    fun getInt(position: Long): Int

    fun putInt(position: Long, value: Int)

    fun getLong(position: Long): Long

    fun putLong(position: Long, value: Long)

    /**
     * The volatile getters and compareAndSet cover Int and Long only; other widths have plain
     * get/put.
     */
    fun getIntVolatile(position: Long): Int

    fun getLongVolatile(position: Long): Long

    // 位置上的值等于expect时写入update，返回是否写入
    fun compareAndSet(position: Long, expect: Int, update: Int): Boolean

    fun compareAndSet(position: Long, expect: Long, update: Long): Boolean

    /**
     * The overload without offset and length covers the whole array; the other one moves only
     * value[offset, offset + length) to or from position.
     */
    fun getByteArray(position: Long, value: ByteArray)

    fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int)

    fun putByteArray(position: Long, value: ByteArray)

    fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int)

    fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int)

    fun putIntArray(position: Long, value: IntArray, offset: Int, length: Int)

    fun putLongArray(position: Long, value: LongArray, offset: Int, length: Int)

    // 将value的全部内容复制到本缓冲区的position处
    fun copy(position: Long, value: IByteBuffer)

    // 将value中[offset, offset + length)的内容复制到本缓冲区的position处
    fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long)

    // 与本缓冲区共享内容的子缓冲区[position, position + size)
    fun slice(position: Long, size: Long): IByteBuffer

    // 与本缓冲区共享内容的、覆盖全部容量的缓冲区
    fun sliceAll(): IByteBuffer = slice(0, capacity)

    /**
     * The parameterless clearData covers the whole buffer; the ranged overload and fill take a
     * start position and a byte count.
     */
    fun clearData()

    fun clearData(position: Long, size: Long)

    fun fill(position: Long, size: Long, value: Byte)
}
