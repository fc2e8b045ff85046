/*
 * Compares BigIntegers by value for hashed collections.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.common.IEqualityComparer

object BigIntegerEqualityComparer :
    IEqualityComparer<BigInteger> {
    override fun equals(x: BigInteger, y: BigInteger): Boolean {
        return x == y
    }

    override fun getHashCode(obj: BigInteger): Long {
        // Uses the low 64 bits as the hash, so values differing only above them collide but still
        // compare unequal.
        return obj.toLong()
    }
}
