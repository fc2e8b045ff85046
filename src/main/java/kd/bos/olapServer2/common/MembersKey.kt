/*
 * An ordered array of member strings used as a map key. Equality compares elements position by
 * position, and getKey rejects negative or too-large indices with resource-based exceptions.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

class MembersKey(private val keys: Array<String>) {
    public fun getKey(index: Int): String {
        if (index < 0) {
            throw Res.getRuntimeException(Res.MembersKeyException_1, index)
        }
        if (index >= keys.size) {
            throw Res.getIndexOutOfBoundsException(Res.MembersKeyException_2, keys.size, index)
        }
        return keys[index]
    }

    public fun getCount(): Int {
        return keys.size
    }

    override fun hashCode(): Int {
        var hash = 1
        if (keys.isEmpty()) {
            return 0
        }

        for (key in keys) {
            // Each step sets hash to 32*hash plus the key's hash, wrapping on overflow. For one
            // key whose hash is 5, the result is 32+5 = 37, while an empty array returns 0.
            hash += (hash * 31) + key.hashCode()
        }

        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (other is MembersKey) {
            val oKeys = other.keys
            if (oKeys.size == keys.size) {
                return (0 until keys.size).none { keys[it] != oKeys[it] }
            }
        }
        return false
    }

    override fun toString(): String {
        return keys.joinToString(", ")
    }
}
