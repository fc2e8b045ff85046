/*
 * A bundle owned by one worker: a ComputingScope for the cube and main dimension, plus at most one
 * temp cube. The temp cube is created on demand in the shared TempCubeStorage with the shared key
 * comparer.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingScope
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.tempStorages.TempCubeStorage

/**
 * 一个工作线程执行计算任务时独用的资源：计算范围（公式取值）及临时立方体（多维聚合的中间结果）
 */
class ComputingResourceContainer(
    private val tempStorage: TempCubeStorage,
    cube: Cube,
    mainDimension: Dimension?,
    private val comparer: IEqualityComparer<in IDimensionKeys>
) : Closeable {

    internal val scope: ComputingScope = ComputingScope(cube, mainDimension)

    private var tempCube: IMutableDictionary<IDimensionKeys, ComputingResult>? = null
    private var tempCubeMeasure: Measure? = null

    /**
     * The first call creates and remembers the temp cube for measure. Later calls must pass an
     * equal measure, or require throws IllegalArgumentException, so one container aggregates only
     * one measure.
     */
    fun getTempCube(measure: Measure): IMutableDictionary<IDimensionKeys, ComputingResult> {
        var ret = this.tempCube
        if (ret === null) {
            ret = tempStorage.createCube(measure, comparer)
            this.tempCube = ret
            this.tempCubeMeasure = measure
        } else {
            require(this.tempCubeMeasure == measure)
        }

        return ret
    }

    /**
     * 已创建的临时立方体，未创建时为 null
     */
    fun getTempCube() = this.tempCube

    /**
     * Nothing is released here; the temp cube belongs to tempStorage and is read back through
     * getTempCube after the workers finish.
     */
    override fun close() {
    }
}
