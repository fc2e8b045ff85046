/*
 * Fields common to all redo records: type, cube id, transaction id and an OLAP-level flag.
 */
package kd.bos.olapServer2.replication

interface IRedoRecord {
    val redoType: RedoType
    val cubeId: Int
    val isOlapLevel: Boolean
    val tid: Long
}
