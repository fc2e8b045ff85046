/*
 * Copies the current member of each dimension select field into a key array, in cube dimension
 * order.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.selects.IDimensionSelectField

internal class RowKeyReader public constructor(
    val cube: Cube,
    private val fields: Array<IDimensionSelectField>
) {
    init {
        fields.indices.forEach {
            // Each field must have the name of the cube dimension at the same position.
            require(fields[it].name == cube.dimensions[it].name)
        }
    }
    fun fill(keys: IntArray) {
        require(keys.size == fields.size)
        keys.indices.forEach {
            keys[it] = fields[it].current
        }
    }
}
