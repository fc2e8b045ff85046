/*
 * A redo record carrying row data. replayDML fills the caller's reusable InputRow through getRow
 * or getMeasures, then writes it or skips it.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

interface IDMLRecord : IRedoRecord {
    fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean/*是否应跳过当前record*/)

    fun getRow(row: InputRow)

    fun getMeasures(row: InputRow)
}
