/*
 * Holds a decoded redo record head: its type, length, cube id and transaction id.
 */
package kd.bos.olapServer2.replication

data class RedoRecordHead(
        val type: RedoType,
        val length: Int, //13bit
        val cubeId: Int,
        val tid: Long) {

    /**
     * The top 3 bits give the type and the low 13 bits the length; e.g. 0x4005 passes 2 to
     * byteToRedoType and gives length 5.
     */
    private constructor(head: Int, cubeId: Int, tid: Long) : this(RedoType.byteToRedoType(head ushr 13), head and 0x1FFF, cubeId, tid) {}

    constructor(head: Short, cubeId: Int, tid: Long) : this(head.toInt() and 0xFFFF, cubeId, tid) {}

    override fun toString(): String = "[$cubeId-$tid-$type:$length]"

    companion object {
        const val RECORD_HEAD: Int = 14
    }
}
