/*
 * Restores keys from an LZMA section by decoding contentLength bytes of inputStream into a
 * temporary file and handing it to unzip. A decoder failure raises a RuntimeException, and the
 * temporary file is deleted whether or not decoding and unzip succeed.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.Res

internal class KeysRecoveryV2(inputStream: DataInputStream, private val cubePath: String, fileVersion: Int) : BaseRecovery(inputStream, fileVersion), IRecoveryItem {
    override fun recovery(decoder: Decoder) {
        val tempFile = File.createTempFile("keys", ".tmp")
        try {
            tempFile.safeOutputStream().use {
                if (!decoder.Code(inputStream, it, contentLength)) {
                    throw RuntimeException(Res.CommonException_1)
                }
            }
            unzip(tempFile)
        } finally {
            tempFile.delete()
        }
    }

    private fun unzip(file: File) {
        TODO()
    }
}
