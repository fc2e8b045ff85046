/*
 * Writing interface for calculation results. Rows are added or updated by key, added outright, or
 * updated at a known row index.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IInputRowWriter4Calc : IAbstractInputRowWriter {
    fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues)
    fun add4Calc(key: IDimensionKeys, values: IMeasureValues)
    fun update4Calc(rowIndex: Long, values: IMeasureValues)
}
