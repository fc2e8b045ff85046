/*
 * Gathers replication config bytes and turns them into an MD5 fingerprint for the replication
 * workspace. Callers feed bytes through update until the first MD5 request, which freezes the
 * buffer; after that, update fails with IllegalArgumentException. The config-only digest is
 * cached, while refreshMd5 mixes in recovery-file MD5 info again on each call.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer2.server.ReplicationWorkspace

class ReplicationContext(val webPort: Int, val confPath: String, val proxyToken: String = "") {
    internal val _workspace = AtomicReference<ReplicationWorkspace>()
    internal val workspace: ReplicationWorkspace
        get() = _workspace.get()
    /**
     * Fixed 4096-byte capacity; putting more than that in total throws BufferOverflowException.
     */
    private val bytes: ByteBuffer by lazy { ByteBuffer.allocate(4096) }

    // set once the config bytes are frozen into an md5 base; further updates are rejected
    private var isFixed = false
    private var _fixConfigMd5: FixedConfigMd5? = null
    private var _configMd5: ByteArray? = null
    /**
     * Hashes the whole backing array, including any unwritten zero tail, and the first call sets
     * isFixed.
     */
    private fun getFixConfigMd5(): FixedConfigMd5 =
        _fixConfigMd5 ?: FixedConfigMd5(bytes.array()).also { _fixConfigMd5 = it; isFixed = true }

    fun update(input: ByteArray) {
        require(!isFixed) { "error,replicationContext md5 is fixed." }
        bytes.put(input)
    }

    fun update(input: Byte) {
        require(!isFixed) { "error,replicationContext md5 is fixed." }
        bytes.put(input)
    }

    fun md5fixed(): ByteArray = getConfigMd5()

    fun refreshMd5(redoPath: String): ByteArray {
        val recoveryFilesMd5 = RecoveryFiles.getMd5Info(redoPath)
        return if (recoveryFilesMd5 == null) getConfigMd5() else getFixConfigMd5().build(recoveryFilesMd5)
    }

    private fun getConfigMd5(): ByteArray =
        _configMd5 ?: getFixConfigMd5().fixBuild().also { _configMd5 = it }

    inner class FixedConfigMd5(private val byteArray: ByteArray) {
        private val messageDigest = MessageDigest.getInstance("MD5")
        /**
         * digest() resets the MessageDigest, so every build feeds byteArray again before the extra
         * bytes.
         */
        fun build(otherBytes: ByteArray): ByteArray {
            messageDigest.update(byteArray)
            messageDigest.update(otherBytes)
            return messageDigest.digest()
        }

        fun fixBuild(): ByteArray {
            messageDigest.update(byteArray)
            return messageDigest.digest()
        }
    }

    companion object {
        val emptyContext: ReplicationContext = ReplicationContext(0, "")
    }
}
