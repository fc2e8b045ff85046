package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

object EmptyHeadFieldCollection : IHeadFieldCollection {
    override fun checkFile(fileHeadBuffer: IByteBuffer) {
    }

    override fun getFileType(): String {
        return ""
    }

    override fun getNextOffset(): Long {
        return 0
    }

    override fun initFile(fileHeadBuffer: IByteBuffer) {
    }
}
