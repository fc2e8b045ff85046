/*
 * Stores UUID dictionary entries as fixed 48-byte records in a dynamic byte buffer, six longs
 * each: hash code, next link, the UUID's two halves, an offset and a count. Reads and writes of
 * whole entries go through the same field offsets. Callers that hold only an entry index can reach
 * its UUID, or get live views of its offset and count fields that read and write the buffer
 * directly.
 */
package kd.bos.olapServer2.memoryMappedFiles.uuidDictionary

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.AbstractMutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy

class MutableListUUIDEntry(metadata: IListMetadata, res: IDynamicByteBufferResource)
    : AbstractMutableListEntry<UUIDEntry>(metadata, res) {

    override val entryBytes: Long
        get() = 8 + 8 + 16 + 8 + 8

    /**
     * The hash code and next link are passed in, so only the UUID, offset and count are read here,
     * starting 16 bytes into the record.
     */
    override fun readCore(pos: Long, hashcode: Long, next: Long): UUIDEntry {
        val buffer = buffer
        val msb = buffer.getLong(pos + 2 * 8)
        val lsb = buffer.getLong(pos + 2 * 8 + 8)
        val uuid = UUID(msb, lsb)
        val offset = buffer.getLong(pos + 2 * 8 + 16)
        val count = buffer.getLong(pos + 2 * 8 + 16 + 8)
        return UUIDEntry(hashcode, next, uuid, offset, count)
    }

    override fun updateValue(pos: Long, value: UUIDEntry) {
        addOrUpdateValue(pos, value)
    }

    override fun addValue(pos: Long, value: UUIDEntry) {
        addOrUpdateValue(pos, value)
    }

    /**
     * Adding and updating write the same six fields, so an update rewrites the hash and next link
     * as well as the payload.
     */
    private fun addOrUpdateValue(pos: Long, value: UUIDEntry) {
        val buffer = buffer
        buffer.putLong(pos, value.hashCode)
        buffer.putLong(pos + 8, value.next)
        buffer.putLong(pos + 2 * 8, value.id.mostSignificantBits)
        buffer.putLong(pos + 2 * 8 + 8, value.id.leastSignificantBits)
        buffer.putLong(pos + 2 * 8 + 16, value.offset)
        buffer.putLong(pos + 2 * 8 + 16 + 8, value.count)
    }

    override val resizeStrategy: ResizeStrategy
        get() = super.resizeStrategy

    /**
     * For an entry index the record starts at index * 48, so index 2 gives the UUID halves at
     * bytes 112 and 120.
     */
    fun getKey(index: Long): UUID {
        val buffer = buffer
        val pos = index * entryBytes
        val msb = buffer.getLong(pos + 2 * 8)
        val lsb = buffer.getLong(pos + 2 * 8 + 8)
        return UUID(msb, lsb)
    }

    /**
     * Exposes the count field at byte 40 of the record as the list count, so changing it writes
     * straight into the entry.
     */
    fun getSegmentMetadata(index: Long): IListMetadata {
        return SegmentMetadata(index * entryBytes + 8 + 8 + 16 + 8)
    }

    fun getOffsetMetadata(index: Long): IOffsetMetadata {
        // Exposes the offset field at byte 32 of the record.
        return OffsetMetadata(index * entryBytes + 8 + 8 + 16)
    }


    private inner class SegmentMetadata(val offset: Long) : IListMetadata {

        override var count: Long
            get() = buffer.getLong(offset)
            set(value) {
                buffer.putLong(offset, value)
            }

        /**
         * There is no version field in the record, so the version always reads 0 and writes to it
         * are dropped.
         */
        override var version: Long
            get() = 0
            set(value) {}
    }

    private inner class OffsetMetadata(private val offsetFieldIdx: Long) : IOffsetMetadata {

        override var offset: Long
            get() = buffer.getLong(offsetFieldIdx)
            set(value) {
                buffer.putLong(offsetFieldIdx, value)
            }
    }
}
