/*
 * Encodes values through an EncodeContext and decodes them from bytes or from one int.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

/**
 *  编码接口
 */
interface IEncoding{
    fun encode(value:Any?, ctx: EncodeContext): Int  //编码
    fun decode(byteArray: ByteArray, len: Int): Any  //解码
    fun decode(zipInt: Int): Any //解码
}
