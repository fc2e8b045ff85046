/*
 * Stores fixed 20-byte records in a dynamic buffer: object id, field id and next link as ints,
 * then a long payload. Entry reads and writes touch only the first 12 bytes. The long at byte 12
 * is reached only through the list view from createListLong, which shares this list's count.
 */
package kd.bos.olapServer2.memoryMappedFiles.xObjects

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.AbstractMutableList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

// гарантируется, что максимальный счетчик элементов влезет в int
internal class MutableListXObjectEntry(metadata: XObjectEntryMetadata, res: IDynamicByteBufferResource)
    : AbstractMutableList<XObjectEntry>(metadata, res) {

    /**
     * Copies the record into the caller's entry instead of allocating one, and rejects indexes
     * outside 0 until count.
     */
    fun fill(index: Long, entry: XObjectEntry) {
        require(0 <= index && index < count)
        val pos = index * EntryBytes
        val buf = buffer
        entry.objectId = buf.getInt(pos)
        entry.fieldId = buf.getInt(pos + 4)
        entry.next = buf.getInt(pos + 8).toLong()
    }


    fun setEntryNext(index: Long, next: Long) {
        // Any int value is accepted here, while updateValue allows only -1 up to Int.MAX_VALUE.
        require(Int.MIN_VALUE <= next && next <= Int.MAX_VALUE)
        buffer.putInt(index * entryBytes + 8, next.toInt())
    }


    override fun readValue(pos: Long): XObjectEntry {
        val buf = buffer
        return XObjectEntry(buf.getInt(pos), buf.getInt(pos + 4), buf.getInt(pos + 8).toLong())
    }

    override fun updateValue(pos: Long, value: XObjectEntry) {
        val buf = buffer
        buf.putInt(pos, value.objectId)
        buf.putInt(pos + 4, value.fieldId)
        require(-1 <= value.next && value.next <= Int.MAX_VALUE)
        buf.putInt(pos + 8, value.next.toInt())
    }

    override fun addValue(pos: Long, value: XObjectEntry) {
        updateValue(pos, value)
    }

    override val entryBytes: Long
        get() = EntryBytes

    fun createListLong(): IMutableCanSetListLong {
        return MutableVirtualListLong()
    }

    private inner class MutableVirtualListLong : IMutableCanSetListLong {

        override fun set(index: Long, value: Long) {
            buffer.putLong(index * EntryBytes + 4 + 4 + 4, value)
        }

        /**
         * Writes into the last existing record rather than growing the list, so the matching entry
         * must be added first; with count 5 the value goes to index 4.
         */
        override fun add(value: Long): Long {
            val index = count - 1
            buffer.putLong(index * EntryBytes + 4 + 4 + 4, value)
            return index
        }

        override operator fun get(index: Long): Long {
            return buffer.getLong(index * EntryBytes + 4 + 4 + 4)
        }

        override val count: Long
            get() = this@MutableListXObjectEntry.count
    }

    companion object {
        /**
         * 4 + 4 + 4 + 8 = 20 bytes, so the long payload of entry 3 sits at byte 72.
         */
        private const val EntryBytes: Long = 4 + 4 + 4 + 8
    }
}
