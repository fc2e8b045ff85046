/*
 * Mutable holder that pairs a target dimension key and that key's index in the main cube with a
 * computing unit.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class KeyUnitPair(
    public var targetKey: IDimensionKeys,
    public var targetKeyIndexAtMainCube: Long,
    public var unit: IComputingUnit)
