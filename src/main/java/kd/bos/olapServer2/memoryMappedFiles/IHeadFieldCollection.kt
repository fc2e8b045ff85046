/*
 * Contract for a file-head layout: its type string, the next free offset, and initialising or
 * verifying a head buffer.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

interface IHeadFieldCollection {
    //文件类型值，与文件头 0 偏移处字符串一致
    val fileType: String

    //文件头下一个偏移, 计算头属性时使用
    val nextOffset: Long

    //初始化头缓冲区
    fun initFile(fileHeadBuffer: IByteBuffer)

    //校验头文件与属性文件是否匹配
    fun checkFile(fileHeadBuffer: IByteBuffer)
}
