/*
 * Holds one member position per cube dimension in an int array, all zeros by default, and prints
 * itself through DimensionKeysBase using the cube's dimensions.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.metadata.Cube

class SimpleRowKey(private val cube: Cube, values: IntArray = IntArray(cube.dimensions.count)) : AbstractIntArrayDimensionKeys(values) {
    override val array: IntArray
        get() = values

    override fun toString(): String {
        return with(DimensionKeysBase) { this@SimpleRowKey.toString(cube.dimensions) }
    }

    /**
     * The array is copied, so the clone and the original can then change independently.
     */
    fun clone(): SimpleRowKey {
        return SimpleRowKey(cube, values.clone())
    }
}
