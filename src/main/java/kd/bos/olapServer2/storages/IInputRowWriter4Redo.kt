/*
 * Writing interface for replaying changes. Every added row or row update names its partition, and
 * updates address rows by index.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

interface IInputRowWriter4Redo : IAbstractInputRowWriter {
    fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues)
    fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues)
}
