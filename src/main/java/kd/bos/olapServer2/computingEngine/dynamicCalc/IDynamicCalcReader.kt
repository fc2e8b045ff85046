/*
 * Reader contract that yields one dimension key and its measure value for each successful call to
 * next().
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IDynamicCalcReader : IIterator {

    val currentDimensionKey: IDimensionKeys

    val currentValue: Any?

}
