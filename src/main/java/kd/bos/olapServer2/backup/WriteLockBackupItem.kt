/*
 * Wraps another backup item and passes every call straight to it, except that init runs while the
 * cube's write lock is held.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder
import java.io.DataOutputStream
import kd.bos.olapServer2.storages.ICubeDataLock

class WriteLockBackupItem(private val real : IBackupItem, private val dataLock : ICubeDataLock) : IBackupItem
{
    override val fileCount: Int
        get() = real.fileCount

    override fun writeManifest(stream: DataOutputStream)
    {
        real.writeManifest(stream)
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream)
    {
        real.writeContent(encoder, stream)
    }

    override fun init(parallelTasks: MutableList<() -> Unit>)
    {
        // The lock covers only real.init, and use releases it even if init throws; the manifest
        // and content writes run without it.
        dataLock.writeLock.use {
            real.init(parallelTasks)
        }
    }

    override fun close()
    {
        real.close()
    }
}
