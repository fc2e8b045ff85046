/*
 * Widens a base key to cover every cube dimension, filling the trailing dimensions from the
 * partition item. The array is built once in the constructor, so later changes to baseKeys are not
 * seen here.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem

class UnMarkDimensionKeys(cube: Cube, partitionItem: IPartitionItem, baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {

    // dimensions beyond the base keys take the partition's fixed member
    private val _keys: IntArray = IntArray(cube.dimensions.count) { i ->
        if (i < baseKeys.count) {
            baseKeys[i]
        } else {
            // Example: with five cube dimensions and a three-entry base key, indexes 3 and 4 take
            // the fixed member's position.
            partitionItem.getFixedMember(cube.dimensions[i]).position
        }
    }

    override fun get(dimensionIndex: Int): Int {
        return _keys[dimensionIndex]
    }

    override val array: IntArray
        get() = _keys
}
