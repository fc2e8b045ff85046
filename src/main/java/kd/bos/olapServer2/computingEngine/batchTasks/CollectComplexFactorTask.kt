/*
 * Supplies the row source for collecting factors over a complex unit container, passing false to
 * CollectFactorTask.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

internal class CollectComplexFactorTask(computingWorkspace: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer)
    : CollectFactorTask(computingWorkspace, units, false) {

    /**
     * Wraps the rows iterator in a TargetComplexIterator built from the workspace cube, a new
     * mapper from units and the filter of the workspace's computing level.
     */
    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator {
        val wk = computingWorkspace
        val dependencies = units.createMapper()
        return TargetComplexIterator(wk.cube, dependencies, rowsItr, wk.computingLevel.filter)
    }
}
