/*
 * Stores hash-map entries keyed by a Long as 24-byte rows: the hash code at offset 0, the next
 * link at 8 and the key value at 16. getValue reaches the value directly by index, and a row
 * cannot be updated in place once added.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListLongEntry(metadata: IListMetadata, res: IDynamicByteBufferResource) : AbstractMutableListEntryInRow<Long, LongEntry>(metadata,res) {
    override val entryBytes: Long
        get() = 24L;

    override fun readCore(pos: Long, hashcode: Long, next: Long): LongEntry {
        return LongEntry(hashcode, next, buffer.getLong(pos + 16));
    }

    override fun getValue(index: Long): Long {
        // Row start plus 16, so index 2 reads offset 64.
        return buffer.getLong(index * entryBytes + 16);
    }

    override fun createEntry(key: Long, hashcode: Long, next: Long): LongEntry {
        return LongEntry(hashcode, next, key);
    }

    override fun addValue(pos: Long, value: LongEntry) {
        buffer.putLong(pos, value.hashCode);
        buffer.putLong(pos + 8, value.next);
        buffer.putLong(pos + 16, value.value);
    }

    override fun updateValue(pos: Long, value: LongEntry) {
        throw NotSupportedException();
    }


}
