/*
 * Presents a base dimension key with an OverrideData layered on top of it: each dimension reads
 * the override position and falls back to the base key wherever the override is negative.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

class OverrideKey(cube: Cube, private val baseKey: IDimensionKeys, private val data: OverrideData) :
    DimensionKeysBase(cube) {
    private var arrayCache = emptyIntArray

    override fun get(dimensionIndex: Int): Int {
        val index = data[dimensionIndex]
        return if (index < 0) baseKey[dimensionIndex] else index
    }

    override val array: IntArray get() {
        // One buffer is reused and reallocated only when its size differs from count. Every entry
        // is refreshed on each read, so a previously returned array changes on later reads.
        if (arrayCache.size != count) {
            arrayCache = IntArray(count)

            for(i in 0 until count){
                arrayCache[i] = this[i]
            }
        } else {
            arrayCache.indices.forEach { i ->
                arrayCache[i] = this[i]
            }
        }

        return arrayCache
    }
}
