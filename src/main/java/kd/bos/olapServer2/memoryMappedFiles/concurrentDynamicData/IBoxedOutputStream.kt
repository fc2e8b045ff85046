/*
 * A value that reports a type flag and a size hint, then writes itself to a stream.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.OutputStream

interface IBoxedOutputStream {
    val dataTypeFlag : Short
    val minCapacity: Int
    fun write(stream: OutputStream)
}
