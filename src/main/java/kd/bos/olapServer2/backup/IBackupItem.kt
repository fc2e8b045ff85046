/*
 * One backup entry: init may queue work, then manifest and content are written, then close.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream

interface IBackupItem{
    val fileCount: Int
    fun init(parallelTasks: MutableList<() -> Unit>)

    fun writeManifest(stream: DataOutputStream)

    fun writeContent(encoder: Encoder, stream: DataOutputStream)

    fun close()
}
