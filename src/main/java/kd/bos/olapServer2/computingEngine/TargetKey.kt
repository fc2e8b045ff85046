/*
 * Wraps an int array of member positions as dimension keys for a cube, and also acts as an
 * iterator over itself. next returns true once, with current being this key, and false on every
 * later call. toString formats the key using the cube's dimensions.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.metadata.Cube

internal class TargetKey(private val cube: Cube, data: IntArray) : AbstractIntArrayDimensionKeys(data), IReferenceIterator<TargetKey> {
    override val current: TargetKey get() = this

    override fun toString(): String {
        return with(DimensionKeysBase) { this@TargetKey.toString(cube.dimensions) }
    }

    private var canIterate = true

    override fun next(): Boolean {
        if (canIterate) {
            canIterate = false
            return true
        } else {
            return false
        }
    }
}
