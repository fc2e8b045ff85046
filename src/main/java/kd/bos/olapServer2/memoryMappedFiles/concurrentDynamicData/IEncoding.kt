/*
 * Encodes a value to a long using an EncodeContext; the decode overloads rebuild it from that
 * long, optionally with bytes and a length.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

interface IEncoding {
    fun encode(value: Any, ctx: EncodeContext): Long
    fun decode(zipLong: Long, byteArray: ByteArray, len: Int) : Any
    fun decode(zipLong: Long) : Any
    fun decode(zipLong: Long, len: Int) : Any
}
