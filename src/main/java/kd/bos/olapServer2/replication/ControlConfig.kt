/*
 * Keeps the start and end LSN bounds for incremental recovery in a small binary file and reads
 * them back. save writes two longs, start then end, and readControlConfig reads them in that same
 * order, so the two formats must change together.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileOutputStreamSafeConstructor
import kd.bos.olapServer2.tools.Res

class ControlConfig(
    /**当进行增量恢复时，开始恢复的LSN */
    val recoveryStartLSN: Long,
    /**当进行增量恢复时，结束恢复的LSN */
    val recoveryEndLSN: Long) {

    fun save(filePath:String) {
        DataOutputStream(BufferedOutputStream(fileOutputStreamSafeConstructor(filePath))).use {
            with(it) {
                writeLong(recoveryStartLSN)
                writeLong(recoveryEndLSN)
            }
        }
    }

    companion object {
        /**
         * Any failure, such as a missing or short file or a failed range check, is rethrown as one
         * resource-message runtime exception that names the path.
         */
        fun readControlConfig(configFilePath: String): ControlConfig {
            try {
                DataInputStream(BufferedInputStream(fileInputStreamSafeConstructor(configFilePath))).use {
                    val startLSN = it.readLong()
                    val endLSN = it.readLong()
                    // Rejects a negative start or a start past the end; for example, 3 and 7 pass,
                    // and 8 and 7 fail.
                    require(startLSN in 0..endLSN)
                    return ControlConfig(startLSN, endLSN)
                }
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.ControlConfigException_1, configFilePath)
            }
        }
    }
}
