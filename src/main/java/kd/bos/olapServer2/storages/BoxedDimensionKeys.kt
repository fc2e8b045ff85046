/*
 * Stands in for dimension keys identified by a row index in an index map, resolving them through
 * map.getKey and passing every key read, equality, hash and string request to the resolved key.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IImmutableIndexMap
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class BoxedDimensionKeys(private val map: IImmutableIndexMap<IDimensionKeys>) :
    IDimensionKeys {
    private var _realKey: IDimensionKeys? = null
    private var _index: Long = -1

    var index: Long
        get() = _index
        set(value) {
            _index = value
            // Indicates that the previously cached keys cannot be used.
            _realKey = null
        }

    private val realKey: IDimensionKeys
        get() {
            return _realKey ?: run {
                // Reading any key member before index is set to a nonnegative value throws
                // IllegalArgumentException.
                require(_index >= 0)
                map.getKey(_index)
            }
        }

    override val count: Int
        get() = realKey.count

    override operator fun get(dimensionIndex: Int): Int {
        return realKey[dimensionIndex]
    }

    override val array: IntArray
        get() = realKey.array

    override fun equals(other: Any?): Boolean {
        return realKey == other
    }

    override fun hashCode(): Int {
        return realKey.hashCode()
    }

    override fun toString(): String {
        return realKey.toString()
    }
}
