/*
 * A redo record for schema changes: it can be replayed on a workspace, merged with another record,
 * or shown as a command string.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.storages.OlapWorkspace

interface IDDLRecord : IRedoRecord {
    fun replayDDL(olapWorkspace: OlapWorkspace)
    fun isEofDDL(): Boolean
    fun consolidate(record: IRedoRecord): IDDLRecord
    fun getDDLCommand(): String
}
