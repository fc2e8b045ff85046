/*
 * Reads a byte stream back as a sequence of big-endian 32-bit ints, counting reads so that
 * iteration stops after byteSize / 4 values.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream

class IntArrayInputStream(stream: InputStream, byteSize: Int) : IntIterator() {
    private val _reader = DataInputStream(stream)
    private var _readCount = 0
    /**
     * Trailing bytes that do not fill an int are dropped, so 10 bytes give 2 ints.
     */
    val size = byteSize / 4

    constructor(bytes: ByteArray) : this(ByteArrayInputStream(bytes), bytes.size)

    fun getDataTypeFlag(): Short = 2

    override fun nextInt(): Int {
        ++_readCount
        return _reader.readInt()
    }

    override fun hasNext(): Boolean {
        return _readCount < size
    }

    fun toIntArray(): IntArray {
        return IntArray(size) { nextInt() }
    }
}
