/*
 * Appends non-negative longs below 2^48 as packed 6-byte entries in a growable buffer, extending
 * the immutable list it inherits from; the valid count reaches the metadata only on flush.
 */
package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MinMutableListLargeByteOffset(metadata: IValidListMetadata, private val res: IDynamicByteBufferResource) :
    MinImmutableListLargeByteOffset(metadata, res), IMutableListLong, Flushable {

    override fun add(value: Long): Long {
        // Rejects negatives and any value that uses bits 48 to 62, so each value fits in 6 bytes.
        require(value >= 0L && (value and 0x7fff_000000000000L) == 0L)
        val index: Long = validCount
        // entries are 6 bytes wide; the 2 extra bytes keep the 8-byte write of the last entry in bounds
        if (buffer.capacity < (index + 1L) * 6 + 2) {
            buffer = res.resize((index + 1L) * 6 + 2)
        }
        // For index 2 the 8-byte write covers bytes 12 to 19, which is why capacity must reach 20.
        buffer.putLong(index * 6, value)
        validCount = validCount + 1
        // The returned position is the entry index shifted by the inherited start.
        return start + index
    }

    override fun flush() {
        metadata.validCount = validCount
    }

}
