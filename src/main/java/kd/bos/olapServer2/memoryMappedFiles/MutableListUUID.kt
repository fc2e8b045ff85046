/*
 * Stores UUIDs in a byte-buffer-backed list as fixed 16-byte entries. The base list supplies each
 * entry's position, and these overrides write or read the two 64-bit halves at that offset.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.util.UUID
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListUUID(metadata:IListMetadata, res:IDynamicByteBufferResource)
    : AbstractMutableList<UUID>(metadata, res) {
    override val entryBytes: Long
        get() {
            return HashMapUUIDBytes.toLong()
        }

    override fun readValue(pos: Long): UUID {
        // The high half is at pos and the low half at pos + 8, which matches the write order
        // below.
        return UUID(buffer.getLong(pos), buffer.getLong(pos + 8))
    }

    override fun updateValue(pos: Long, value: UUID) {
        buffer.putLong(pos, value.mostSignificantBits)
        buffer.putLong(pos + 8, value.leastSignificantBits)
    }

    /**
     * Appending and overwriting use the same layout, so an entry reads back the same way whichever
     * method wrote it.
     */
    override fun addValue(pos: Long, value: UUID) {
        buffer.putLong(pos, value.mostSignificantBits)
        buffer.putLong(pos + 8, value.leastSignificantBits)
    }

    private companion object {
        const val HashMapUUIDBytes = 2 * 8L
    }
}
