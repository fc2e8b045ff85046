/*
 * Computing workspace for dynamic calculation over a cube. Each per-thread resource it creates is
 * a new DynamicCalcResourceContainer, built on the workspace's temporary cube storage.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube

internal class DynamicCalcWorkspace(cube: Cube, resourcePool: ByteBufferResourcePool) : AbstractComputingWorkspace<DynamicCalcResourceContainer>(cube, resourcePool) {

    override fun createThreadResource(): DynamicCalcResourceContainer {
        return DynamicCalcResourceContainer(this.tempCubeStorage)
    }
}
