package kd.bos.olapServer2.replication

interface IRedoRecord {
    fun getRedoType(): RedoType
    fun getCubeId(): Int
    fun isOlapLevel(): Boolean
    fun getTid(): Long
}
