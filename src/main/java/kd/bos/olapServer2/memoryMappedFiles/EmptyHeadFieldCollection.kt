/*
 * Head field collection with no fields: checking or initializing a file does nothing, no file type
 * is set, and the next offset is zero.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

object EmptyHeadFieldCollection : IHeadFieldCollection {
    override fun checkFile(fileHeadBuffer: IByteBuffer) {
    }

    override val fileType: String get() {
        return ""
    }

    override val nextOffset: Long get() {
        return 0
    }

    override fun initFile(fileHeadBuffer: IByteBuffer) {
    }
}
