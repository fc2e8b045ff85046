/*
 * Stores arbitrary values in a long list using the same packing that ImmutableListAny reads. Null
 * becomes zero, and short encodings become a self-contained long. For encodings longer than 6
 * bytes, the encoded long is ORed with the heap offset where the bytes were added. Setting an
 * entry first frees the old heap bytes of a long value. Flush forwards to the list and the heap
 * when they support it.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.common.undefined

class MutableCanSetListAny(
    private val listLong: IMutableCanSetListLong,
    private val heap: IMutableHeapByteContainer,
    private val encoding: IEncoding
) : IMutableCanSetList<Any?>, Flushable {

    override val count: Long get() = listLong.count

    /**
     * Filled by encode and reused by add, set and get.
     */
    private val ctx = EncodeContext()

    override fun add(value: Any?): Long {
        // Both undefined and null are stored as 0, so get returns null for them.
        if (value === undefined || value == null) return listLong.add(0L)
        val newIndexValue = encoding.encode(value, ctx)
        if (newIndexValue >= 0 && ctx.len > 6) {
            return listLong.add(newIndexValue.or(heap.add(ctx.current, ctx.len)))
        } else {
            return listLong.add(newIndexValue)
        }
    }

    override fun set(index: Long, value: Any?) {

        val oldIndexValue = listLong[index]
        // Read before the new value is written, so that the old heap bytes can still be located.
        val oldLength = ImmutableListAny.getLength(oldIndexValue)
        if (value == null) {
            listLong[index] = 0
        } else if (value === undefined) {
            return
        } else {
            val newIndexValue = encoding.encode(value, ctx)
            // Only a non-negative entry longer than 6 bytes owns heap bytes to release.
            if (oldIndexValue >= 0 && oldLength > 6) {
                heap.remove(ImmutableListAny.getByteOffset(oldIndexValue), oldLength)
                if (newIndexValue >= 0 && ctx.len > 6) {
                    listLong[index] = newIndexValue.or(heap.add(ctx.current, ctx.len))
                } else {
                    listLong[index] = newIndexValue
                }
            } else if (newIndexValue >= 0 && ctx.len > 6) {
                listLong[index] = newIndexValue.or(heap.add(ctx.current, ctx.len))
            } else {
                listLong[index] = newIndexValue
            }
        }
    }


    override fun flush() {
        (listLong as? Flushable)?.flush()
        (heap as? Flushable)?.flush()
    }

    override fun get(index: Long): Any? {

        val value = listLong[index]
        if (value < 0) return encoding.decode(value)
        if (value > 0) {
            val len = ImmutableListAny.getLength(value)
            if (len <= 6) return encoding.decode(value, len)
            heap.immutableObject.get(ImmutableListAny.getByteOffset(value), len, ctx)
            return encoding.decode(value, ctx.current, ctx.len)
        }
        return null
    }
}
