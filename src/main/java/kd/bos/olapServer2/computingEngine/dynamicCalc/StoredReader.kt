/*
 * Adapts two iterators to IDynamicCalcReader: next() advances itr, while the key and value come
 * from the current entry of itr2.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class StoredReader(private val itr: IIterator, itr2: IReferenceIterator<out Map.Entry<IDimensionKeys, Any?>>) : IDynamicCalcReader {

    private val itr2: IReferenceIterator<Map.Entry<IDimensionKeys, Any?>>

    init {
        // This unchecked cast drops the out projection so that entries read as
        // Map.Entry<IDimensionKeys, Any?>; because of erasure, nothing is checked at runtime.
        this.itr2 = itr2 as IReferenceIterator<Map.Entry<IDimensionKeys, Any?>>
    }

    override val currentDimensionKey: IDimensionKeys
        get() = itr2.current.key

    override val currentValue: Any?
        get() = itr2.current.value

    override fun next(): Boolean {
        return itr.next()
    }

}
