/*
 * Maps UUIDs to entry indexes in a hash map whose entries live in a MutableListUUIDEntry. Lookups
 * hand back live views of an entry's count and offset fields instead of copies. New keys are
 * stored with offset -1 and count 0 until a caller sets them through those views.
 */
package kd.bos.olapServer2.memoryMappedFiles.uuidDictionary

import java.util.UUID

import kd.bos.olapServer2.collections.AbstractMutableMap
import kd.bos.olapServer2.collections.IAddEntryFunction
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

class MutableMapUUID(
        buckets: IMutableArrayLong,
        private val entries: MutableListUUIDEntry)
    : AbstractMutableMap<UUID, UUIDEntry>(buckets, entries, UUIDEqualityComparer) {

    private val _addEntryFunction = AddEntryFunction()

    override fun equalsKey(index: Long, key: UUID): Boolean {
        return key == entries.getKey(index)
    }

    fun getOrAddMetadata(id: UUID): Pair<IListMetadata, IOffsetMetadata> {
        val index = getOrAdd(id, _addEntryFunction)
        // A negative index from getOrAdd encodes the entry index as -index - 1, so -4 maps to
        // entry 3.
        val idx = if (index < 0) -index - 1 else index
        return Pair(entries.getSegmentMetadata(idx), entries.getOffsetMetadata(idx))
    }

    /**
     * Returns null when the key is absent and never adds an entry.
     */
    fun tryGetMetadata(id: UUID): Pair<IListMetadata, IOffsetMetadata>? {
        val index = getKeyIndex(id)
        if (index < 0) {
            return null
        }

        return Pair(entries.getSegmentMetadata(index), entries.getOffsetMetadata(index))
    }

    private inner class AddEntryFunction : IAddEntryFunction<UUID> {
        override fun invoke(key: UUID, hashcode: Long, next: Long): Long {
            // The new entry is appended with offset -1 and count 0, and the index returned by add
            // becomes the key's index.
            return entries.add(UUIDEntry(hashcode, next, key, -1, 0))
        }
    }

    private object UUIDEqualityComparer : IEqualityComparer<UUID> {
        override fun equals(x: UUID, y: UUID): Boolean {
            return x.mostSignificantBits == y.mostSignificantBits &&
                    x.leastSignificantBits == y.leastSignificantBits
        }

        override fun getHashCode(obj: UUID): Long {
            // The hash is the XOR of the two halves, so a UUID whose halves are equal hashes to 0.
            return obj.mostSignificantBits.xor(obj.leastSignificantBits)
        }
    }
}
