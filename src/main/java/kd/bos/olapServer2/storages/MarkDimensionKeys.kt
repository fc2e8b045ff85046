/*
 * Presents another key set as cube dimension keys by forwarding element reads and the array to
 * baseKeys, which can be swapped without a new object.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

internal class MarkDimensionKeys(cube: Cube, var baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {
    override fun get(dimensionIndex: Int): Int = baseKeys[dimensionIndex]

    override val array: IntArray get() = baseKeys.array
}
