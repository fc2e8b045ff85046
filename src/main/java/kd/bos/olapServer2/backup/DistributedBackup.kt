/*
 * Combines several backup items into one, forwarding each call to the registered proxies in
 * registration order and summing their file counts.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream

open class DistributedBackup<T : IBackupItem> : IBackupItem, Iterable<T> {

    private val _proxy = arrayListOf<T>()

    override val fileCount: Int
        get() = _proxy.sumBy { it.fileCount }

    fun registerProxy(proxy: T) {
        _proxy += proxy
    }

    override fun iterator(): Iterator<T> = _proxy.iterator()

    /**
     * Each proxy appends its own tasks to the shared list; nothing runs here.
     */
    override fun init(parallelTasks: MutableList<() -> Unit>) = _proxy.forEach { it.init(parallelTasks) }

    override fun writeManifest(stream: DataOutputStream) = _proxy.forEach { it.writeManifest(stream) }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) = _proxy.forEach { it.writeContent(encoder, stream) }

    override fun close() = _proxy.forEach { it.close() }
}
