/*
 * A field's offset and size in a file head. nextOffset is where the following field begins.
 */
package kd.bos.olapServer2.memoryMappedFiles

class FileHeadField internal constructor(val offset: Long, val size: Long) {
    val nextOffset: Long
        get() = offset + size
}
