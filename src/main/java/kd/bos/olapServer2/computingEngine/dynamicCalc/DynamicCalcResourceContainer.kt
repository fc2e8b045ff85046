/*
 * Lazily creates one temporary cube from the temp storage for the first measure requested, then
 * reuses it on every later call for that measure.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable

import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.tempStorages.TempCubeStorage

internal class DynamicCalcResourceContainer(private val tempStorage: TempCubeStorage) : Closeable {

    private var tempCube: IMutableDictionary<IDimensionKeys, Any?>? = null
    private var tempCubeMeasure: Measure? = null

    fun getTempCube(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): IMutableDictionary<IDimensionKeys, Any?> {
        var ret = this.tempCube
        // The first call builds the cube and remembers its measure; the comparer is only read
        // here.
        if (ret === null) {
            ret = tempStorage.createDynamicCalcCube(measure, comparer)
            this.tempCube = ret
            this.tempCubeMeasure = measure
        } else {
            // A later call with a different measure throws IllegalArgumentException rather than
            // sharing the cube.
            require(this.tempCubeMeasure == measure)
        }

        return ret
    }

    /**
     * Returns null until the measure-taking overload has run.
     */
    fun getTempCube() = this.tempCube

    override fun close() {
    }
}
