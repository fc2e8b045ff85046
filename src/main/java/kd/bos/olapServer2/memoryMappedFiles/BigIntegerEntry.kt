/*
 * Hash map entry that carries a BigInteger value alongside the inherited hash code and next link.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.collections.HashMapEntry

class BigIntegerEntry(hashCode: Long, next: Long, value: BigInteger) : HashMapEntry(hashCode, next) {
    val value: BigInteger = value
}
