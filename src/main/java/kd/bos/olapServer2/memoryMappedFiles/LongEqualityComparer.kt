/*
 * Compares and hashes any Number as a long. The Any? overloads convert both sides with toLong and
 * delegate to the Long overloads, which compare with == and use the value itself as the hash.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.common.IEqualityComparer

object LongEqualityComparer : IEqualityComparer<Any?> {
    fun equals(x: Long, y: Long): Boolean {
        return x == y
    }

    fun getHashCode(obj: Long): Long {
        return obj
    }

    override fun equals(x: Any?, y: Any?): Boolean {
        // Conversion truncates, so 3.7 and 3 compare equal; a null or non-Number argument makes
        // the cast throw.
        val x2 = (x as Number).toLong()
        val y2 = (y as Number).toLong()
        return equals(x2, y2)
    }

    override fun getHashCode(obj: Any?): Long {
        val obj2 = (obj as Number).toLong()
        return LongEqualityComparer.getHashCode(obj2)
    }
}
