/*
 * Iterates over ints read big-endian from a stream through DataInputStream; the first int gives
 * the count, and hasNext stops once that many have been read.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream

/**
 * 从流中逐个读取的int数组, 流中首个int为数组长度
 */
class IntArrayInputStream(stream: InputStream): IntIterator(){

    constructor(bytes: ByteArray):this(ByteArrayInputStream(bytes))

    private val _reader = DataInputStream(stream)
    val dataTypeFlag: Short get() = 2
    /**
     * Read during construction, so the stream's first int is consumed before any call to nextInt.
     */
    val size = _reader.readInt()
    private var _readCount = 0

    override fun nextInt(): Int {
        ++_readCount
        return _reader.readInt()
    }

    override fun hasNext(): Boolean {
        return _readCount < size
    }

    fun toIntArray(): IntArray {
        val size = this.size
        val ints = IntArray(size)
        for(i in 0 until size){
            ints[i] = nextInt()
        }

        return ints
        }
}
