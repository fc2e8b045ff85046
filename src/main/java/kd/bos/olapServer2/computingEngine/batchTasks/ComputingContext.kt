/*
 * Holds the shared settings of a computation: its cube workspace, optional main dimension and main
 * measure, a replaceable target-key comparer and a factor counter.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace

class ComputingContext(val cubeWorkspace: CubeWorkspace, val mainDimension: Dimension?, val mainMeasure: Measure) {
    /**
     * Read from the workspace's metadata on every access, not cached.
     */
    val cube: Cube get() = cubeWorkspace.metadata
    var targetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer
    /**
     * AtomicLong lets several threads update the count without locking.
     */
    val factorCount = AtomicLong()
}
