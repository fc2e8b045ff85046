/*
 * close deletes the file without checking the Boolean that delete returns.
 */
package kd.bos.olapServer2.backup

import java.io.File

/**
 * 临时文件的包装，关闭时删除该文件（用于创建一组临时文件中途失败时清理已创建的文件）
 */
class SafeFile(val file: File) : AutoCloseable {
    override fun close() {
        file.delete()
    }
}
