/*
 * Opens byte buffer resources by file name, keeps the list of known files, and yields a new entry
 * on increment.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource

interface IBigListFileProvider {
    fun create(fileName: String, isReadonly: Boolean): IByteBufferResource
    val files: MutableList<FileEntry>
    fun increment(): FileEntry
}
