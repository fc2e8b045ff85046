/*
 * Defines a row writer for saving; the row overload splits a row into keys and values and
 * delegates to the two-argument addOrUpdate.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * 保存用的输入行书写器
 */
interface IInputRowWriter4Save : IAbstractInputRowWriter {
    fun addOrUpdate(row: IInputRow): Boolean
            = addOrUpdate(row.keys, row.values)

    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues) : Boolean
}
