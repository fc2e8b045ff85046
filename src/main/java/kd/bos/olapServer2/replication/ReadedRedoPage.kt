/*
 * Decodes the redo records stored in one filled page and yields them one at a time, choosing the
 * record class from the page's version byte. hasNext prepares the buffer on its first call by
 * skipping the header and limiting reads to the stored page length. next then reads a record head
 * of a short, an int and a long, copies a body of exactly head.length bytes, and picks the record
 * type from head.type. isIncrement only matters for version 1 CubeRecover records.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.tools.Res

class ReadedRedoPage(private val isIncrement: Boolean) : RedoPage(), Iterator<IRedoRecord> {
    override fun hasNext(): Boolean {
        // A position of 0 means nothing has been read yet, so this runs only once. After that,
        // position marks where the next record starts and the limit stays at len.
        if (buffer.position() == 0) {
            buffer.position(RedoPage.pageHeadSize)
            buffer.limit(len.toInt())
        }
        return buffer.hasRemaining()
    }

    override fun next(): IRedoRecord {
        when (version) {
            0.toByte() -> {
                val head = RedoRecordHead(buffer.short, buffer.int, buffer.long)
                val body = ByteBuffer.allocate(head.length)
                // The bulk get advances the buffer past the body, so the next call starts at the
                // following record's head.
                buffer[body.array(), 0, head.length]

                return when (head.type) {
                    RedoType.METADATA -> DDLRecordV0(head, body)
                    RedoType.INSERT, RedoType.UPDATE -> DMLRecord(head, body)
                    RedoType.CubeRecover -> CubeRecoverRecordV0(head, body)
                    RedoType.TranStatus -> TranStatusRecord(head, body)
                }
            }
            1.toByte() -> {
                val head = buffer.short
                val cubeId = buffer.int
                val tid = buffer.long
                val recordHead = RedoRecordHead(head, cubeId, tid)

                // Only version 1 pages reject a zero cubeId; version 0 records are not checked.
                if (cubeId == 0) {
                    throw IllegalArgumentException("redoPage.v1 cubeId must be not equal to zero.")
                }

                val body = ByteBuffer.allocate(recordHead.length)
                buffer[body.array(), 0, recordHead.length]

                return when (recordHead.type) {
                    RedoType.METADATA -> DDLRecord(recordHead, body)
                    RedoType.INSERT, RedoType.UPDATE -> DMLRecord(recordHead, body)
                    RedoType.CubeRecover -> {
                        if (isIncrement) {
                            IncrementCubeRecoverRecord(recordHead, body)
                        } else {
                            CubeRecoverRecord(recordHead, body)
                        }
                    }
                    RedoType.TranStatus -> TranStatusRecord(recordHead, body)
                }
            }
            else -> throw Res.getRuntimeException(Res.ReadedRedoPageException_1, version)
        }
    }
}
