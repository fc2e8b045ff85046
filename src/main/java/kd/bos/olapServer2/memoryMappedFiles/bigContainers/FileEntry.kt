/*
 * Value identifying one file by index, name and extension.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.FileIndex

data class FileEntry internal constructor(
    val fileIndex: FileIndex,
    val name: String,
    val ext: String
)
