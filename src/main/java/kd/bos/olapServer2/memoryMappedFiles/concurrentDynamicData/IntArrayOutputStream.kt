/*
 * Writes an int iterator to a stream as 4-byte big-endian values, the same layout that
 * IntArrayInputStream reads back, under the same type flag 2.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.DataOutputStream
import java.io.OutputStream

class IntArrayOutputStream(val source: IntIterator, sourceSize: Int) : IBoxedOutputStream {
    constructor(source: IntArray) : this(source.iterator(), source.size)

    /**
     * Four bytes per int, so 3 ints need at least 12 bytes.
     */
    private val _minCapacity = sourceSize * 4

    override val dataTypeFlag: Short get() = 2
    override val minCapacity get() = _minCapacity

    override fun write(stream: OutputStream) {
        val dataStream = DataOutputStream(stream)
        for (value in source) {
            dataStream.writeInt(value)
        }
        dataStream.flush()
    }
}
