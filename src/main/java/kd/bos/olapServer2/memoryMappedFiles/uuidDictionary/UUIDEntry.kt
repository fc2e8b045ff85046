/*
 * Holds a hash map entry's link data together with a UUID key and the offset and count kept for
 * it.
 */
package kd.bos.olapServer2.memoryMappedFiles.uuidDictionary

import java.util.UUID

import kd.bos.olapServer2.collections.HashMapEntry

class UUIDEntry(hashCode: Long, next: Long,
                         var id: UUID,
                         var offset: Long, var count: Long)
    : HashMapEntry(hashCode, next) {

}
