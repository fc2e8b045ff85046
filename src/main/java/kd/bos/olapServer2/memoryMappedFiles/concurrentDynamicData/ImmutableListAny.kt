/*
 * Turns a list of packed longs back into objects, fetching longer payloads from a heap snapshot. A
 * zero long means null, and a negative long is decoded from itself. A positive long carries a byte
 * length and a heap offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

class ImmutableListAny(
    private val listLong: IImmutableListLong,
    private val heap: ISnapshotSource<out IImmutableHeapByteContainer>,
    private val encoding: IEncoding,
) : IImmutableList<Any?> {
    override val count: Long get() = listLong.count

    /**
     * Reused by every get as the buffer the heap fills before decoding.
     */
    private val encodeContext = EncodeContext()

    override fun get(index: Long): Any? {
        val value = listLong[index]
        if (value < 0) return encoding.decode(value)
        if (value > 0) {
            val len = getLength(value)
            if (len <= 6) return encoding.decode(value, len)
            // For example, with length 10 at offset 256, ten bytes starting at byte 256 are copied
            // into encodeContext and then decoded.
            heap.immutableObject.get(getByteOffset(value), len, encodeContext)
            return encoding.decode(value, encodeContext.current, encodeContext.len)
        }
        return null
    }

    companion object {
        // Bits 48..55 hold the byte length, bits 0..47 the heap byte offset.
        fun getLength(indexValue: Long) = (indexValue.and(0xFF000000000000) shr 48).toInt()
        fun getByteOffset(indexValue: Long) = indexValue.and(0xFFFFFFFFFFFF)

    }
}
