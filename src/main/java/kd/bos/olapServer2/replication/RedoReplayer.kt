/*
 * Replays one cube's redo records read from a channel. DML records are written through a writer
 * that is opened when first needed. Before any DDL record, and on each committed transaction
 * status, the writer is forced if it has unforced writes and then closed. The next DML record
 * therefore opens a fresh writer. The finally block does the same force and close when the channel
 * ends or the job fails.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionStatus

import kotlinx.coroutines.channels.Channel

class RedoReplayer(private val cubeId: Int, private val olap: OlapWorkspace, private val recordChannel: Channel<IRedoRecord>) {

    suspend fun executeJob() {
        var writer: IInputRowWriter? = null
        // needsForce marks DML written since the last force; closed marks the current writer as
        // already closed.
        var needsForce = false
        var closed = false
        var row: InputRow? = null
        try {
            for (record in recordChannel) {
                val cubeWorkspace = olap.getCubeWorkspaceByCubeId(cubeId)
                if (record is IDDLRecord) {
                    val w = writer
                    if (needsForce && w != null) {
                        w.force()
                        needsForce = false
                    }
                    if (!closed && w != null) {
                        w.close()
                        writer = null
                        closed = true
                    }
                    record.replayDDL(olap)
                } else if (record is IDMLRecord) {
                    // A row and writer are opened only when none is open, e.g. after a DDL record
                    // or a commit closed the last one.
                    if (row == null || writer == null) {
                        row = if (cubeWorkspace.metadata.enabledPartition)
                            // With partitions enabled, the row takes only the metadata of the
                            // first partition item.
                            InputRow(cubeWorkspace.metadata.getPartitionCubeMetadata(cubeWorkspace.metadata.partition.allPartitionItems[0]))//TODO 没有支持按分区重放
                        else
                            InputRow(cubeWorkspace.metadata)
                        writer = cubeWorkspace.createWriter(null, false)
                        closed = false
                    }
                    record.replayDML(cubeWorkspace, writer!!, row!!, false)
                    needsForce = true
                } else if (record is ITranStatusRecord) {
                    // Other statuses leave the writer open and needsForce set.
                    if (record.tranStatus === TransactionStatus.Committed) {
                        val w = writer
                        if (needsForce && w != null) {
                            w.force()
                            needsForce = false
                        }
                        if (!closed && w != null) {
                            w.close()
                            writer = null
                            closed = true
                        }
                    }
                }
            }
        } finally {
            if (needsForce) {
                val w = writer
                w?.force()
            }
            if (!closed) {
                val w = writer
                w?.close()
            }
        }
    }
}
