/*
 * Describes a value that writes itself to a stream, with a type flag and a capacity hint.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.io.OutputStream

interface IBoxedOutputStream {
    val dataTypeFlag: Short
    val minCapacity: Int
    fun write(stream: OutputStream)
}
