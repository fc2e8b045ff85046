/*
 * Stores bare hash-map entries as 16-byte rows with no value field, and readCore rebuilds each
 * entry from the hash code and next link passed in by the base class.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListEntry(metadata: IListMetadata, res: IDynamicByteBufferResource) : AbstractMutableListEntry<HashMapEntry>(metadata, res){
    override val entryBytes: Long
        get() = HashMapEntryBytes;

    override fun readCore(pos: Long, hashcode: Long, next: Long): HashMapEntry {
        return HashMapEntry(hashcode, next);
    }

    companion object {
        const val HashMapEntryBytes: Long = 16L;
    }
}
