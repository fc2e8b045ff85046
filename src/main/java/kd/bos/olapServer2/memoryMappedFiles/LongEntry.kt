/*
 * Entry that passes hashCode and next on to HashMapEntry and adds a read-only Long value.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.HashMapEntry

class LongEntry constructor(hashCode: Long, next: Long, value: Long) : HashMapEntry(hashCode, next) {
    val value: Long = value
}
