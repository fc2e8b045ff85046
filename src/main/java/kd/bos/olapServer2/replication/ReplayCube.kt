/*
 * Replays redo records for one existing cube into its workspace, up to a cutoff timestamp. replay
 * reads records in order and ignores records of other cubes. Records whose tid is above maxTid or
 * in ignoreTidSet go to replaySkipTidRecord, and all others go to replayRecord. An input row and
 * writer are created lazily at the first DML record. They are forced and closed before any DDL and
 * again when replay ends, so DDL never runs while this class holds an open writer.
 */
package kd.bos.olapServer2.replication

import java.util.HashSet

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * The default empty ignoreTidSet and a maxTid of Long.MAX_VALUE mean that no tid is treated as
 * skipped.
 */
internal class ReplayCube(
        private val olapWorkspace: OlapWorkspace, LSNContext: SlaveLSNContext, redoPath: String,
        private val expectCubeId: Int, expectCubeName: String, private val time: Long,
        private val ignoreTidSet: HashSet<Long> = HashSet(),private val createTime: Long, private val maxTid: Long = Long.MAX_VALUE) {
    private val cubeWorkspace: CubeWorkspace
    private var row: InputRow? = null
    private var writer: IInputRowWriter? = null
    private val recordItr = RedoRecordReader(redoPath, LSNContext)
    private var isDirty = false
    private var isClose = false

    init {
        // The cube must already exist under expectCubeName; otherwise construction throws, and the
        // message carries time formatted as a date.
        val workspace = olapWorkspace.tryGet(expectCubeName)
        if (workspace == null)
           throw Res.getRuntimeException(Res.ReplayCubeException_1,
                    TimeUtil.toDateString(time), expectCubeName)

        this.cubeWorkspace = workspace
    }

    fun replay() {
        recordItr.use {
            try {
                while (recordItr.next()) {
                    val recordWithPage = recordItr.current
                    val page = recordWithPage.startPage
                    // Only page versions 0 and 1 can be replayed; any other version aborts the
                    // replay.
                    when (page.version) {
                        0, 1 -> {
                        }
                        else ->
                            throw Res.getNotSupportedException("replay error,not support new page version.")
                    }
                    // This is break, not continue: the first page newer than time ends the whole
                    // replay, and later pages are never read.
                    if (page.timestamp > time)
                        break
                    // A createTime of -1 means there is no lower bound. With createTime 500, pages
                    // stamped 500 or earlier are skipped and 501 is replayed.
                    if (createTime != -1L && page.timestamp <= createTime)
                        continue
                    val record = recordWithPage.record
                    if (record.cubeId != expectCubeId)
                        continue
                    if (isInvalid(record.tid))
                        replaySkipTidRecord(record)
                    else
                        replayRecord(record)
                }
            } finally {
                // The finally block forces and closes the writer even when a record throws partway
                // through.
                checkFlushOrClose()
            }
        }
    }

    /**
     * For example, with maxTid 100, tid 101 is invalid whatever ignoreTidSet holds, while tid 90
     * is invalid only if the set contains it.
     */
    private fun isInvalid(tid: Long): Boolean {
        if (tid > maxTid) {
            return true
        }
        return (if (ignoreTidSet.contains(tid)) {
            true
        } else {
            false
        })
    }

    private fun replayRecord(record: IRedoRecord) {
        when (record) {
            is IDDLRecord -> {
                // Pending DML is forced and the writer is closed first. The writer is then null,
                // so the next DML record opens a fresh one through refreshRowAndWriter.
                checkFlushOrClose()
                record.replayDDL(olapWorkspace)
            }
            is IDMLRecord -> {
                if (row == null || writer == null) refreshRowAndWriter()
                record.replayDML(cubeWorkspace, writer!!, row!!, false)
                isDirty = true
            }
            is ITranStatusRecord -> {
            }
            else -> throw Res.getNotSupportedException("impossible Redo Type ${record.redoType} for cube:${record.cubeId}")
        }
    }

    private fun checkFlushOrClose() {
        if (isDirty && writer != null) {
            writer!!.force()
            isDirty = false
        }
        if (!isClose && writer != null) {
            writer!!.close()
            writer = null
            isClose = true
        }
    }

    private fun refreshRowAndWriter() {
        // For a partitioned cube, the row is built from the metadata of the first partition item.
        row = if (cubeWorkspace.metadata.enabledPartition) {
            InputRow(cubeWorkspace.metadata.getPartitionCubeMetadata(cubeWorkspace.metadata.partition.allPartitionItems[0]))
        } else {
            InputRow(cubeWorkspace.metadata)
        }
        writer = cubeWorkspace.createWriter()
        isDirty = false
        isClose = false
    }

    private fun replaySkipTidRecord(record: IRedoRecord){
        // Which tids are skipped is decided by the caller's ignoreTidSet; only INSERT records of them are replayed here.
        if (record is ITranStatusRecord) {
            return
        }
        // A skipped tid may only carry DML or transaction status records; a DDL record under it
        // throws.
        if (record !is IDMLRecord)
            throw Res.getRuntimeException("skip tid can't be ddl, tid is ${record.tid}, cubeid is ${record.cubeId}")
        if (record.redoType != RedoType.INSERT) {
            return
        }
        if (row == null || writer == null) refreshRowAndWriter()
        // Skipped-tid inserts are replayed with the last argument set to true, and isDirty is left
        // unchanged here.
        record.replayDML(cubeWorkspace, writer!!, row!!, true)
    }
}
