/*
 * Reader with no rows: next() returns false, currentValue is null, and reading currentDimensionKey
 * throws NotSupportedException.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

object EmptyDynamicCalcReader : IDynamicCalcReader {

    override val currentDimensionKey: IDimensionKeys
        get() {
            throw NotSupportedException()
        }

    override val currentValue: Any?
        get() {
            return null
        }

    override fun next(): Boolean {
        return false
    }
}
