/*
 * An iterator whose position exposes a target key, its factor unit, a value, its main-cube row
 * index and a write-null flag.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IKeyUnitPairIterator : IIterator {
    val factorUnit : FactorUnit
    val targetKey : IDimensionKeys
    val value : Any?
    val targetKeyIndexAtMainCube : Long
    val writeNullToCube : Boolean
}
