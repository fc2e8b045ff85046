/*
 * Holds one redo record for a row insert or update, and replays it into a cube's row writer. The
 * body starts with a 4-byte partition id. An update then has a 4-byte row index and measure
 * entries. An insert has one int per dimension key and one measure entry per value. Each entry is
 * a 2-byte head giving index, length and kind, and an Encoding turns the entry back into a value.
 * replayDML fills the caller's shared InputRow and then calls the writer.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

class DMLRecord(val head: RedoRecordHead, val body: ByteBuffer) : IDMLRecord {
    override val cubeId: Int get() = head.cubeId
    override val isOlapLevel: Boolean get() = false
    override val tid: Long get() = head.tid
    override val redoType: RedoType get() = head.type

    // 仅当 type == INSERT / UPDATE 有效
    private val partitionId: Int get() =
        head.type.let { require(it== RedoType.INSERT || it== RedoType.UPDATE);body.getInt(0) }
    // 仅当 type == UPDATE 有效
    private val rowIndex: Long get() =
        head.type.let { require(it==RedoType.UPDATE);body.getInt(0+4).toLongNoNegative() }

    /**
     * Reads only the measures present in an update. pos counts consumed bytes from offset 8 and is
     * compared with head.length, so measures beyond the body's end become undefined.
     */
    override fun getMeasures(row: InputRow) {
        require(head.type == RedoType.UPDATE)
        var pos = 0
        pos += 4 + 4
        body.position(pos)
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            if (pos >= head.length) row.setMeasureValue(i, undefined)
            else {
                val head = RedoRecordMeasureHead(body.getShort())
                if (head.index != i) {
                    row.setMeasureValue(i, undefined)
                    // Rewinds past the 2-byte head just read, so the same entry is tried again for
                    // the next index. With entries for indexes 0 and 2, index 1 is set undefined
                    // and entry 2 is read again at i = 2.
                    body.position(pos)
                    continue
                }
                pos += 2 + head.length
                if (head.decodeType) {
                    val encodedValue = body.getInt()
                    // An int code of zero stands for null; otherwise the top bit is masked off
                    // before decoding.
                    if (encodedValue == 0) row.setMeasureValue(head.index, null)
                    else row.setMeasureValue(head.index, decoder.decode(encodedValue and 0x7FFFFFFF))
                } else {
                    val bytes = ByteArray(head.length).apply { body.get(this, 0, head.length) }
                    row.setMeasureValue(head.index, decoder.decode(bytes, head.length))
                }
            }
        }
        // Every byte up to head.length must have been consumed, so an entry whose index never
        // matches makes this fail.
        require(pos == head.length)
    }

    /**
     * Reads an insert body in order, and expects exactly one measure entry per value with no
     * presence check.
     */
    override fun getRow(row: InputRow) {
        require(head.type == RedoType.INSERT)
        body.position(4 /*partitionId*/)
        for (i in 0 until row.keys.count) {
            row.setDimensionValue(i, body.getInt())
        }
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            val head = RedoRecordMeasureHead(body.getShort())
            if (head.decodeType) {
                val encodedValue = body.getInt()
                if (encodedValue == 0) row.setMeasureValue(head.index, null)
                else row.setMeasureValue(head.index, decoder.decode(encodedValue and 0x7FFFFFFF))
            } else {
                val bytes = ByteArray(head.length).apply { body.get(this, 0, head.length) }
                row.setMeasureValue(head.index, decoder.decode(bytes, head.length))
            }
        }
    }

    /**
     * Nulls each measure that holds a value and leaves undefined ones untouched, so a skipped
     * insert still writes its keys.
     */
    private fun clearMeasures(row: InputRow) {
        for (i in 0 until row.values.count) {
            if (row.values[i] != undefined) {
                row.setMeasureValue(i, null)
            }
        }
    }


    /**
     * A skipped insert is still written with its measures cleared, while a skipped update writes
     * nothing. Other types throw.
     */
    override fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean) {
        when (redoType) {
            RedoType.INSERT -> {
                getRow(row)
                if (isSkip) {
                    clearMeasures(row) // 跳过时将已读取的度量值清除
                }
                // partitionId is read at absolute offset 0, so the position that getRow leaves
                // behind does not affect it.
                writer.add4Redo(partitionId, row.keys, row.values)
            }

            RedoType.UPDATE -> {
                if (isSkip) {
                    return // 直接跳过UPDATE操作
                }
                getMeasures(row)
                writer.update4Redo(partitionId, rowIndex, row.values)
            }

            else -> throw NotSupportedException("not supported type: ${redoType}")
        }
    }
    private fun dmlRecordToString(): String{
        return when (redoType) {
            RedoType.INSERT -> "cubeID: ${head.cubeId}, tid: ${head.tid}, insert\n"
            RedoType.UPDATE -> "cubeID: ${head.cubeId}, tid: ${head.tid}, update, partitionID: $partitionId, rowIndex: $rowIndex\n"
            else -> throw NotSupportedException("Don't support such type: ${head.type.name}")
        }
    }

    override fun toString(): String {
        return dmlRecordToString()
    }

}
