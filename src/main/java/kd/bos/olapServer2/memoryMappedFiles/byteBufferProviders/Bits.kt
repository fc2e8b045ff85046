/*
 * Low-level helpers shared by the buffer code: the Unsafe instance and values read from it,
 * reflective handles to the file channel's native map and unmap, and routines that read and write
 * long values in byte arrays in either byte order. The Unsafe fields are set when Bits is first
 * used. The channel reflection runs only when mapMethod or unmapMethod is first read.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.lang.reflect.Method
import java.nio.ByteOrder

import sun.misc.Unsafe

/**
 * 直接内存访问与字节序相关的工具
 */
object Bits {
    @JvmField
    val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
        it.isAccessible = true
        it.get(null) as Unsafe
    }

    // byte[]第一个元素相对数组对象的偏移
    @JvmField
    val BYTE_ARRAY_OFFSET: Long = unsafe.arrayBaseOffset(ByteArray::class.java).toLong()

    // 与java.nio.ByteBuffer一致：本机字节序为大端时为true
    @JvmField
    val nativeByteOrder: Boolean = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN

    @JvmField
    val pageSize: Int = unsafe.pageSize()

    // 文件映射用到的反射在首次映射文件时才取得（需要--add-opens java.base/sun.nio.ch），只用unsafe的类不受影响
    private val fileChannelClass: Class<*> by lazy { Class.forName("sun.nio.ch.FileChannelImpl") }

    // FileChannelImpl.map0：映射文件，返回映射区的起始地址
    val mapMethod: MapMethod by lazy {
        // Looked up by name alone, so whichever map0 overload is declared is used; MapMethod
        // adapts the argument list.
        MapMethod(fileChannelClass.declaredMethods.first { it.name == "map0" }.also { it.isAccessible = true })
    }

    // FileChannelImpl.unmap0(address, length)：解除映射
    val unmapMethod: Method by lazy {
        fileChannelClass.getDeclaredMethod("unmap0", java.lang.Long.TYPE, java.lang.Long.TYPE).also { it.isAccessible = true }
    }

    fun reverseBytes(x: Short): Short = java.lang.Short.reverseBytes(x)

    fun reverseBytes(x: Long): Long = java.lang.Long.reverseBytes(x)

    // 向上对齐到4096的倍数
    fun roundTo4096(size: Long): Long = (size + 4095L) and 4095L.inv()

    // 小端字节序读写byte[]中的8字节long
    fun getLongL(array: ByteArray, offset: Int): Long = getLongLL(array, offset, 8)

    fun putLongL(value: Long, array: ByteArray, offset: Int) {
        putLongLL(value, array, offset, 8)
    }

    // 小端字节序读写byte[]中的len(0..8)字节，读取时高位补0
    fun getLongLL(array: ByteArray, offset: Int, len: Int): Long {
        var result = 0L
        for (i in 0 until len) {
            // The 0xff mask stops a negative byte from sign-extending over the higher bits; byte i
            // lands at bits 8i. Bytes {0x01, 0x02} with len 2 read as 0x0201.
            result = result or ((array[offset + i].toLong() and 0xffL) shl (8 * i))
        }
        return result
    }

    fun putLongLL(value: Long, array: ByteArray, offset: Int, len: Int) {
        for (i in 0 until len) {
            // Writes the low len bytes of value, lowest first; any higher bytes are not written.
            array[offset + i] = (value ushr (8 * i)).toByte()
        }
    }

    // 大端字节序读写byte[]中的8字节long
    fun getLongB(array: ByteArray, offset: Int): Long {
        var result = 0L
        for (i in 0 until 8) {
            // The first byte becomes the most significant.
            result = (result shl 8) or (array[offset + i].toLong() and 0xffL)
        }
        return result
    }

    fun putLongB(value: Long, array: ByteArray, offset: Int) {
        for (i in 0 until 8) {
            array[offset + i] = (value ushr (56 - 8 * i)).toByte()
        }
    }

    /**
     * FileChannelImpl.map0的调用：JDK 8为map0(prot, position, length)，JDK 14起多一个isSync参数
     */
    class MapMethod internal constructor(private val method: Method) {
        fun invoke(channel: Any, prot: Int, position: Long, length: Long): Any {
            // The parameter count picks the call form; the extra false is passed as isSync.
            return if (method.parameterCount == 4)
                method.invoke(channel, prot, position, length, false)
            else
                method.invoke(channel, prot, position, length)
        }
    }
}
