/*
 * Copies a read page's header fields and current position into plain values, widening version to
 * Int.
 */
package kd.bos.olapServer2.replication

class RedoPageInfo(page: ReadedRedoPage) {
    val size: Int = page.size
    val pageLSN: Long = page.pageLSN
    val version: Int = page.version.toInt()
    val reversed: Byte = page.reversed
    val timestamp: Long = page.timestamp
    val CRC: Short = page.CRC
    val len: Short = page.len
}
