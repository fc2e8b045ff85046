/*
 * Decodes a 2-byte measure head into a flag, an index and a length.
 */
package kd.bos.olapServer2.replication

data class RedoRecordMeasureHead(
        val decodeType: Boolean,
        val index: Int, //4bit
        val length: Int //11bit
        ) {

    /**
     * Bit 15 is the flag, bits 11 to 14 the index and the low 11 bits the length; e.g. 0x8805
     * gives true, 1, 5.
     */
    constructor(head: Int) : this((head and 0x8000) != 0, (head ushr 11) and 0xF, head and 0x7FF)

    constructor(head: Short) : this(head.toInt() and 0xFFFF)
    companion object {
        const val RECORD_MEASURE_HEAD: Int = 2
    }
}
